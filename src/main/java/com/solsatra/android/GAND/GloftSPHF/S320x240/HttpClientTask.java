/*
 * Runs one HTTP GET or POST at a time on a background thread and leaves the body of a 200 response
 * in the public response field. connectGet and connectPost first wait for any running request,
 * cancelling it once it passes the timeout. They then join the old worker, clear state and start a
 * new thread on run. Callers poll isInProgress and then read response, which stays null after a
 * failure, a cancel or any status other than 200.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.net.connection.Connector;
import app.net.connection.HttpConnection;
import com.solsatra.android.resources.ResourceLoader;

public final class HttpClientTask implements Runnable {

    /**
     * Copied from Config.requestTimeout when the class loads, so later changes to Config do not
     * reach it; with the current setting this is 5000 ms.
     */
    private static final long timeoutMs = Config.requestTimeout;
    private String url;
    private String body;

    static public final InputStream getResource(Class resourceLocator, String resourcePath) {
        return ResourceLoader.getResourceAsStream(resourcePath);
    }

    public String response;
    private Thread thread = null;
    private Thread worker = null;
    private HttpConnection connection = null;
    private InputStream input = null;
    private OutputStream output = null;
    private boolean isPost = false;
    /**
     * True from the start of a request until cancel runs; both connect methods loop on it.
     */
    private boolean inProgress = false;
    private long startTime;
    private boolean cancelled = false;

    /**
     * Forcefully abandon the request processing.
     */
    private synchronized void cancel() {
        // The cancelled flag makes a repeat call a no-op until a new request clears it. Closing
        // input, connection and output unblocks a read or write on the worker thread. Each close
        // has its own try, so one failure does not skip the others.
        if (!cancelled) {
            cancelled = true;
            if (connection != null) {
                // Closing connection or input stream should terminate the thread.
                try {
                    synchronized (connection) {
                        input.close();
                    }
                } catch (Exception ex) {
                }

                try {
                    synchronized (connection) {
                        connection.close();
                    }
                } catch (Exception ex) {
                }

                try {
                    synchronized (output) {
                        output.close();
                    }
                } catch (Exception ex) {
                }

                output = null;
            }
            // These fields are cleared even when no connection was opened, which is how inProgress
            // returns to false after the early exits in run.
            input = null;
            connection = null;
            inProgress = false;
            thread = null;
        }
    }

    /**
     * Reset after cancelling the request processing.
     */
    public final void reset() {
        cancel();
        response = null;
    }

    /**
     * Establish a connection using HTTP GET.
     *
     * @param serviceUrl service URL
     * @param parameters URL parameters
     */
    public final void connectGet(String serviceUrl, String parameters) {
        TrackerUtil.logDebug("CONNECT TO SERVER" + serviceUrl + parameters);
        isPost = false;
        // The timeout is measured from this call: if an earlier request is still running 5000 ms
        // later, cancel forces it closed so the loop can end.
        startTime = System.currentTimeMillis();
        while (inProgress) {
            try {
                // Timeout management
                final long t = System.currentTimeMillis();
                if (t - startTime > timeoutMs) {
                    cancel();
                }
                synchronized (this) {
                    // wait(50) releases this object's monitor, so the synchronized cancel can run
                    // from the worker meanwhile; the loop rechecks about every 50 ms.
                    wait(50);
                }
            } catch (Exception ex) {
            }
        }

        if (worker != null) {
            try {
                // Joining the previous worker makes sure its finally-block cancel has finished
                // before reset runs and the fields below are set.
                worker.join();
            } catch (Exception ex) {
            }
        }
        reset();
        inProgress = true;
        // cancelled must be cleared after reset, because cancel leaves it true.
        cancelled = false;
        // Build the request URL.
        url = new StringBuffer().append(serviceUrl).append(parameters).toString();
        thread = new Thread(this);
        worker = thread;
        thread.start();
    }

    /**
     * Establish a conncetion using HTTP POST.
     *
     * @param serviceUrl service URL
     * @param parameters request body
     */
    public final void connectPost(String serviceUrl, String parameters) {
        TrackerUtil.logDebug("CONNECT TO SERVER" + serviceUrl + '\t' + parameters);
        isPost = true;
        startTime = System.currentTimeMillis();
        while (inProgress) {
            try {
                // Timeout management
                final long t = System.currentTimeMillis();
                if (t - startTime > timeoutMs) {
                    cancel();
                }
                synchronized (this) {
                    wait(50);
                }
            } catch (Exception ex) {
            }
        }

        if (worker != null) {
            try {
                worker.join();
            } catch (Exception ex) {
            }
        }
        reset();
        inProgress = true;
        cancelled = false;
        // For POST the URL is used as given and the parameters become the request body.
        url = serviceUrl;
        body = parameters;
        thread = new Thread(this);
        worker = thread;
        thread.start();
    }

    public final boolean isInProgress() {
        return inProgress;
    }

    @Override
    public final void run() {
        // A missing URL, or a POST without a body, ends the request at once and leaves response
        // null.
        if (url == null) {
            cancel();
            inProgress = false;
        } else if (isPost && (body == null)) {
            cancel();
            inProgress = false;
        } else {
            try {
                if (cancelled) {
                    inProgress = false;
                    return;
                }
                // Set up the connection.
                connection = (HttpConnection) Connector.openConnection(url);
                if (isPost) {
                    // POST
                    connection.setRequestMethod("POST");
                } else {
                    // GET
                    connection.setRequestMethod("GET");
                }
                connection.setRequestProperty("Connection", "close");

                if (isPost) {
                    connection.setRequestProperty("Content-Type", "application/json");
                    String b = body;
                    // getBytes uses the platform default charset and Content-Length is that byte
                    // count; a 10-character ASCII body sends length 10.
                    byte[] data = b.getBytes();
                    connection.setRequestProperty("Content-Length", String.valueOf(data.length));
                    output = connection.openOutputStream();
                    output.write(data, 0, data.length);
                    output.flush();
                }
                // Retrieve the response.
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    cancel();
                    inProgress = false;
                    return;
                }
                if (cancelled) {
                    inProgress = false;
                    return;
                }
                synchronized (connection) {
                    input = connection.openInputStream();
                }
                Thread.yield();
                // Read the response.
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final byte[] buf = new byte[16];    // Read the response in small chunks
                int b = 0;
                while (b != -1) {
                    // Terminate if the cancel event received.
                    if (cancelled) {
                        inProgress = false;
                        return;
                    }
                    b = input.read(buf, 0, buf.length);
                    if (b == -1) {
                        break;
                    }
                    bos.write(buf, 0, b);
                }
                // toString decodes the collected bytes with the platform default charset.
                response = bos.toString();
                bos.toByteArray();
            } catch (Exception ex) {
                inProgress = false;
            } finally {
                // The finally block always runs cancel, closing streams and clearing inProgress
                // whether the read succeeded, failed or returned early.
                cancel();
            }
        }
    }
}
