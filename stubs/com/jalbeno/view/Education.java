package com.jalbeno.view;

/** Stand-in for the ad SDK's targeting education level (AdRequest also called it ListSlot). */
public enum Education {
	HIGH_SCHOOL, COLLEGE, GRADUATE
}
