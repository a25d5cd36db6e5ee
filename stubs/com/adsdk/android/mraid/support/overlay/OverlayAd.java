package com.adsdk.android.mraid.support.overlay;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.adsdk.android.mraid.support.Offset;

/**
 * Stand-in for the ad SDK's close-button overlay of an expanded ad: a frame holding the button,
 * placed at an offset from the ad's corner when it is positionable.
 */
public class OverlayAd extends FrameLayout {
	private final View contentView;
	private final Offset offset;

	public OverlayAd(Context context, View contentView, Offset offset) {
		super(context);
		this.contentView = contentView;
		this.offset = offset;
	}

	public View getContentView() {
		return contentView;
	}

	public boolean isPositionable() {
		return offset != null;
	}

	public Offset getOffset() {
		return offset;
	}
}
