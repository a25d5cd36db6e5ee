package com.jalbeno.view;

import android.view.View;

/*
 * Goes back in the web view history, or finishes the browser when there is no history
 */
class BackClickListener implements View.OnClickListener {

	final Actor2 browser;

	BackClickListener( Actor2 browser )
	{ 
		this.browser = browser;
	}

	@Override
	public void onClick( View view )
	{
		// With no back history left, back finishes the browser instead of doing nothing.
		if ( browser.webView.canGoBack() )
		{
			browser.webView.goBack();
		} else
		{
			browser.finish();
		}
	}
}
