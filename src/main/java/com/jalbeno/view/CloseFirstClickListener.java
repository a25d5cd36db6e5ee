/*
 * Closes Actor2's first dialog on click, after setting the shared AdWebView.closedByUser flag to
 * true.
 */
package com.jalbeno.view;

import android.view.View;

import com.lorvira.view.AdWebView;

class CloseFirstClickListener implements View.OnClickListener {

	final Actor2 browser;

	CloseFirstClickListener( Actor2 browser )
	{ 
		this.browser = browser;
	}

	@Override
	public void onClick( View view )
	{
		AdWebView.closedByUser = true;
		Actor2.firstDialog.close();
	}
}
