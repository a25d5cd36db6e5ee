/*
 * Turns the tracker's sends into HTTP POSTs and polls each one until it ends, keeping at most one
 * answer pending through a single waiting flag. setTracker must run before update can report an
 * answer. applyServerConfig must run before the first send, or the post goes to a null address.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

/**
 * Carries EventTracker's messages to the tracking server. Each send posts one JSON message through
 * HttpTask to the address that the server config names (its ETSAPI entry); update, called each tick
 * while the tracker waits, hands the answer to EventTracker.onResponse once the request has ended.
 * The server answers "OK|<last package id it holds>" to a message it takes, and an error code such
 * as "410" to one it refuses; no answer at all is a failure too.
 */
final class MessageTransport {
    private EventTracker tracker;
    /**
     * Created on the first send and reused for every later post.
     */
    private HttpTask request;
    private String serverUrl;
    /**
     * True from send until update has delivered that request's answer, so each answer is reported
     * only once.
     */
    private boolean waiting;

    final void setTracker(EventTracker tracker) {
        this.tracker = tracker;
    }

    final void applyServerConfig(String url) {
        this.serverUrl = url;
    }

    /**
     * The tracker sends its last-package-id request with priority and its event messages without;
     * both go to the same address, and the server tells them apart by their content.
     */
    final void send(boolean priority, String json) {
        if (this.request == null) {
            this.request = new HttpTask();
        }
        // Set before the post starts so that the next update polls this request.
        this.waiting = true;
        this.request.startPost(this.serverUrl, json);
    }

    final void update() {
        // An update before any send returns on the waiting check, so the still-null request is
        // never touched.
        if (!this.waiting || this.request.isInProgress()) {
            return;
        }
        this.waiting = false;
        String answer = this.request.response;
        // A null answer counts as failure, and success needs the text to begin with OK.
        this.tracker.onResponse(answer, answer != null && answer.startsWith("OK"));
    }
}
