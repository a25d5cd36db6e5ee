/*
 * Sets up and starts the in and out animations of a BannerAdView for a chosen transition type. The
 * alpha type fades in from 0 to 0.5 over one second, then runs alpha from 0.5 to 1.0 over half a
 * second. The two flip types pass 0 to 90 for the in animation and 270 to 360 for the out
 * animation, both around the view's centre, each lasting half a second. Every animation reports to
 * the same listener.
 */
package com.jalbeno.view;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.c.a.b.animation.FlipXAnimation;
import com.c.a.b.animation.FlipYAnimation;

class TransitionAnimator {
	private BannerAdView view;
	private Animation.AnimationListener listener;

	public TransitionAnimator(BannerAdView view,
			Animation.AnimationListener listener) {
		super();
		this.view = view;
		this.listener = listener;
	}

	public void playTransition(TransitionType roll_up) {
		Animation in = null;
		Animation out = null;
		if (roll_up == TransitionType.ANIMATION_ALPHA) {
			in = new AlphaAnimation(0.0f, 0.5f);
			out = new AlphaAnimation(0.5f, 1.0f);

			in.setDuration(1000);
			in.setFillAfter(false);
			in.setAnimationListener(listener);
			in.setInterpolator(new DecelerateInterpolator());

			out.setDuration(500);
			out.setFillAfter(false);
			out.setAnimationListener(listener);
			out.setInterpolator(new DecelerateInterpolator());

			view.setInAnimation(in);
			view.setOutAnimation(out);
			
		} else if (roll_up == TransitionType.ROTATE_HORIZONTAL_AXIS) {
			in = new FlipXAnimation(0, 90, view.getWidth() / 2.0f,
					view.getHeight() / 2.0f, 0.0f, true);
			// The centre point is read from the current width and height, so calling this before
			// layout gives a centre of 0,0.
			out = new FlipXAnimation(270, 360, view.getWidth() / 2.0f,
					view.getHeight() / 2.0f, 0.0f, true);

			in.setDuration(500);
			in.setFillAfter(false);
			in.setAnimationListener(listener);
			in.setInterpolator(new AccelerateInterpolator());

			out.setDuration(500);
			out.setFillAfter(false);
			out.setAnimationListener(listener);
			out.setInterpolator(new DecelerateInterpolator());

			view.setInAnimation(in);
			view.setOutAnimation(out);
		} else if (roll_up == TransitionType.ROTATE_VERTICAL_AXIS) {
			in = new FlipYAnimation(0, 90, view.getWidth() / 2.0f,
					view.getHeight() / 2.0f, 0.0f, true);
			out = new FlipYAnimation(270, 360, view.getWidth() / 2.0f,
					view.getHeight() / 2.0f, 0.0f, true);

			in.setDuration(500);
			in.setFillAfter(false);
			in.setAnimationListener(listener);
			in.setInterpolator(new AccelerateInterpolator());

			out.setDuration(500);
			out.setFillAfter(false);
			out.setAnimationListener(listener);
			out.setInterpolator(new DecelerateInterpolator());

			view.setInAnimation(in);
			view.setOutAnimation(out);
		}
		// With a type matched by no branch, no animation is set here, so this starts whatever in
		// animation the view already has.
		view.startAnimation(view.getInAnimation());

	}

}
