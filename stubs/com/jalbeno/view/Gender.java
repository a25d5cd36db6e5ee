package com.jalbeno.view;

/** Stand-in for the ad SDK's targeting gender. */
public enum Gender {
	MALE, FEMALE
}
