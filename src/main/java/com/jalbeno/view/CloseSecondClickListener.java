/*
 * Closes Actor2's second dialog on click, after setting the shared AdWebView.closedByUser flag to
 * true.
 */
package com.jalbeno.view;

import android.view.View;

import com.lorvira.view.AdWebView;

class CloseSecondClickListener implements View.OnClickListener {


		final Actor2 browser;

		CloseSecondClickListener( Actor2 browser )
		{ 
			this.browser = browser;
		}

		@Override
		public void onClick(View view) {
			AdWebView.closedByUser = true;
			Actor2.secondDialog.close();
			
		}

		
	}
