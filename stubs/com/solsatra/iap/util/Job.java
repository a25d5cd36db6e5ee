/*
 * Stand-in for the billing SDK's purchase job com.solsatra.iap.util.Job: only the members
 * ScheduledCancelTask uses. Cancelling a running job reports it to IapManager as failed.
 */
package com.solsatra.iap.util;

import com.solsatra.iap.IapManager;

public class Job {

	public boolean timedOut;
	public boolean running;
	public boolean cancelled;

	public void cancel() {
		if (running) {
			cancelled = true;
			IapManager.cancel();
		}
	}
}
