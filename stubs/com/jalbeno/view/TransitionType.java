package com.jalbeno.view;

/** Stand-in for the ad SDK's transitions between two banner ads. */
public enum TransitionType {
	ANIMATION_OFF, ANIMATION_ALPHA, ROTATE_HORIZONTAL_AXIS, ROTATE_VERTICAL_AXIS
}
