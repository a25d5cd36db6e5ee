/*
 * Describes one screen-size activity by its pixel width and height, and works out how it would be
 * drawn on a given screen. fitToScreen sets the scale and centring offsets for that screen, and
 * computeQualityIndex then ranks the result against the shared ResolutionScaler.qualityScales.
 * Both methods read ResolutionScaler's static state, so that class must be configured first, and
 * fitToScreen must run before computeQualityIndex.
 */
package com.solsatra.android.startup;

class ActivityCandidate {

	/**
	 * required constructor for creating empty <code>ActivityCandidate</code> instances
	 */
	public ActivityCandidate() {}

	/**
	 * <code>ActivityCandidate</code> constructor
	 * 
	 * @param name
	 * @param w
	 * @param h
	 */
	public ActivityCandidate(String name, int w, int h) {
		activityName = name;
		width = w;
		height = h;
	}

	/**
	 * <code>ActivityCandidate</code> constructor
	 * 
	 * @param name
	 * @param w
	 * @param h
	 * @param sW
	 * @param sH
	 */
	public ActivityCandidate(String name, int w, int h, int sW, int sH) {
		activityName = name;
		width = w;
		height = h;
		scaleX = sW;
		scaleY = sH;
	}

	/**
	 * <code>activityName</code> name of activity
	 */
	public String activityName;

	/**
	 * <code>width</code> of the activity in pixels
	 */
	public int width;

	/**
	 * <code>hegiht</code> of the activity in pixels
	 */
	public int height;

	/**
	 * <code>scaleX</code> horizontal scale factor (0 by default)
	 */
	public float scaleX = 0;

	/**
	 * <code>scaleY</code> vertical scale factor (0 by default)
	 */
	public float scaleY = 0;

	/**
	 * <code>translateX</code> horizontal pixel offset (0 by default)
	 */
	public int translateX = 0;

	/**
	 * <code>translateY</code> vertical pixel offset (0 by default)
	 */
	public int translateY = 0;

	/**
	 * scale the content of this activity to best fit in screen resolution given
	 * 
	 * @param screenWidth
	 * @param screenHeight
	 * @param allowExpand
	 */
	public void fitToScreen(int screenWidth, int screenHeight, boolean allowExpand) {
		int w, h;

		// Orientations match only when both are strictly landscape or both strictly portrait;
		// otherwise, including when either side pair is square, the screen sides are swapped so
		// the activity is compared in its own orientation, e.g. a 480x800 screen with a 400x240
		// activity gives w=800, h=480.
		if ((screenWidth > screenHeight && width > height) || (screenWidth < screenHeight && width < height)) {
			w = screenWidth;
			h = screenHeight;
		} else {
			h = screenWidth;
			w = screenHeight;
		}

		// don't fit a bigger activity: its scale is 0, even where an earlier display fitted it
		scaleX = scaleY = 0;
		if (width <= w && height <= h) {

			// compute ratio
			if (allowExpand) {
				scaleX = w / (float) width;
				scaleY = h / (float) height;
			} else {
				scaleX = 1;
				scaleY = 1;
			}

			// ignore a deviation from ratio smaller than the tolerance
			if (Math.abs(scaleX - scaleY) <= ResolutionScaler.tolerance) {} else if (scaleX > scaleY) {
				// Otherwise both axes take the smaller scale, so the content keeps its aspect
				// ratio and still fits: on an 800x480 screen a 320x240 activity gets 2.5 and 2,
				// and both become 2.
				scaleX = scaleY;
			} else if (scaleX < scaleY) {
				scaleY = scaleX;
			}

			// translate to center
			translateX = (int) (((w / scaleX) - width) / 2);
			translateY = (int) (((h / scaleY) - height) / 2);

			String test = "setTo " + activityName + " W=" + width + " H=" + height + " SW=" + scaleX + " SH=" + scaleY + " TX=" + translateX + " TY=" + translateY;
		}
	}

	/**
	 * compute the quality index of this activity
	 * 
	 * @return the quality index of the activity
	 */
	public int computeQualityIndex() {
		float q_inc = scaleX;

		// Only enlargement above 1 counts; a scale below 1, such as the 0 of an unfitted
		// candidate, is treated as 100 so it falls past every level.
		if (scaleX >= 1) {
			q_inc = scaleX - 1;
		} else if (scaleX < 1) {
			q_inc = 100;
		}

		String test = "QualityScale inscrease " + q_inc;
		// The first level i whose range, from qualityScales[i−1]/100 (0 for i = 0) up to
		// qualityScales[i]/100, holds the value wins, so a shared bound goes to the lower level.
		// With {0,25,50}, scale 1 gives 0, 1.2 gives 1, 1.4 gives 2, and 2 or 0 gives 3, the array
		// length.
		for (int quality = 0; quality < ResolutionScaler.qualityScales.length; quality++) {
			if (q_inc >= ((quality == 0) ? (float) 0 : ((float) ResolutionScaler.qualityScales[quality - 1] / 100)) && q_inc <= (float) ResolutionScaler.qualityScales[quality] / 100) {
				String quality_test = "Quality" + activityName + " Quality=" + quality;

				return quality;
			}
		}
		String center_test = "Center" + activityName + " center";

		return ResolutionScaler.qualityScales.length;
	}
}
