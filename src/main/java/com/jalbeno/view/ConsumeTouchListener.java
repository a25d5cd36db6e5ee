package com.jalbeno.view;

import android.view.MotionEvent;
import android.view.View;

/*
 * Listener class used to consume every touch event
 */
class ConsumeTouchListener implements View.OnTouchListener {

	final Actor2 browser;

	ConsumeTouchListener( Actor2 browser ) 
	{ 
		this.browser = browser;
	}

	@Override
	public boolean onTouch( View view, MotionEvent motionevent )
	{
		// Returning true consumes every touch, so the view's own touch handling never receives it.
		return true;
	}
}
