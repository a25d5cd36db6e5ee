/*
 * Moves the browser's web view one page forward on click; with no forward history, the click does
 * nothing.
 */
package com.jalbeno.view;

import android.view.View;

class ForwardClickListener implements View.OnClickListener {

	final Actor2 browser;

	ForwardClickListener( Actor2 browser )
	{ 
		this.browser = browser;
	}

	@Override
	public void onClick( View view )
	{
		if ( browser.webView.canGoForward() )
			browser.webView.goForward();
	}
}
