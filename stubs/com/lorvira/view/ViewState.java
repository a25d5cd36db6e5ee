package com.lorvira.view;

/** Stand-in for the ad SDK's MRAID states of an ad web view. */
public enum ViewState {
	DEFAULT, EXPANDING, EXPANDED, RESIZED, HIDDEN
}
