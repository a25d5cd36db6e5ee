/*
 * Stand-in for the billing SDK's com.solsatra.iap.util.JobManager: holds the current purchase job.
 */
package com.solsatra.iap.util;

public class JobManager {

	private static Job job = new Job();

	public static synchronized Job getJob() {
		return job;
	}

	public static synchronized void setJob(Job value) {
		job = value;
	}
}
