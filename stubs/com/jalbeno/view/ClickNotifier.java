package com.jalbeno.view;

import android.os.Message;

/**
 * Stand-in for the ad SDK's click hook: holds the banner's click message, which the in-app
 * browser (Actor2), started by an Intent that cannot carry it, sends when it opens.
 */
public final class ClickNotifier {
	private static Message clickMessage;

	public static void setClickMessage(Message message) {
		clickMessage = message;
	}

	static void notifyClick() {
		if (clickMessage != null) {
			clickMessage.sendToTarget();
			clickMessage = null;
		}
	}
}
