/*
 * Finishes the Actor2 browser whenever the view is clicked, with no other checks.
 */
package com.jalbeno.view;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

	final Actor2 browser;

	FinishClickListener( Actor2 browser )
	{ 
		this.browser = browser;
	}

	@Override
	public void onClick( View view )
	{
		browser.finish();
	}
}
