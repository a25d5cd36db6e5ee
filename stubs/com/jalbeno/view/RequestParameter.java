package com.jalbeno.view;

/** Stand-in for the ad SDK's keys of extra ad request parameters. */
public enum RequestParameter {
	AREA_CODE, INTEREST
}
