/*
 * One-shot timer task that, after a delay, cancels the job from JobManager.getJob and marks it
 * timed out and no longer running.
 */
package com.solsatra.iap.util;

import java.util.Timer;
import java.util.TimerTask;

public class ScheduledCancelTask extends TimerTask {
  private static Timer timer;

  public static void scheduleDelayed(long timeInterval) {
    // Each call replaces the static timer, so stop cancels only the timer from the latest call.
    timer = new Timer();
    timer.schedule(new ScheduledCancelTask(), timeInterval);
  }

  public static void stop() {
    timer.cancel();
  }

  // Cancels the current job once the delay has elapsed.
  public void run() {
    Job j = JobManager.getJob();
    j.cancel();
    j.timedOut = true;
    j.running = false;
  }
}
