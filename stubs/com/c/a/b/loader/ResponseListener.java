package com.c.a.b.loader;

/**
 * Stand-in for the ad SDK's request callback: status 0 carries the AdData, status 1 an AdError
 * (never null). It may be called on any thread.
 */
public interface ResponseListener {
	void onResult(int status, Object data);
}
