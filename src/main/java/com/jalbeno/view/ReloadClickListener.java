/*
 * Reloads the browser's current page on click, resetting the web view's state before the reload.
 */
package com.jalbeno.view;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {

	final Actor2 browser;

	ReloadClickListener( Actor2 browser )
	{ 
		this.browser = browser;
	}

	@Override
	public void onClick( View view )
	{
		browser.webView.resetState();
		browser.webView.reload();
	}
}
