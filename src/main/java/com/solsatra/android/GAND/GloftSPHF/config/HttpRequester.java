/*
 * Runs one HTTP GET or POST at a time on a worker thread and exposes the body through the public
 * response field. A request call first waits, polling every 50 ms, for any running request to end,
 * and cancels it once timeoutMs has passed. It then joins the old worker, clears response and
 * starts a new thread on run. Callers poll isInProgress until it is false; response then holds the
 * body, or null when the request failed or was cancelled. cancel is the single teardown path for
 * timeouts and for run's finally block.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import app.net.connection.Connector;
import app.net.connection.HttpConnection;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * HTTP通信ヘルパークラス<br>
 * 別スレッドで非同期通信をする
 * 
 */
public final class HttpRequester implements Runnable {
    /**
     * Copied once when the class loads, so later changes to BaseTracker.readTimeoutMs have no
     * effect here.
     */
    private static final long timeoutMs = BaseTracker.readTimeoutMs;

    /** リクエストURL */
    private String url;
    /** エントリーボディ */
    private String body;

    /**
     * Written by the worker only after the whole body is read; reset and each new request set it
     * back to null, so read it before starting the next request.
     */
    public String response;
  
    /**
     * Time the current request call began waiting for the previous one; the timeout counts from
     * here.
     */
    private long startTime;

    private Thread worker = null;
  
    private HttpConnection connection = null;
  
    private InputStream inputStream = null;
  
    private OutputStream outputStream = null;
  
    /** true:POST mode */
    private boolean isPost = false;
  
    /** true:request in progress */
    private boolean inProgress = false;
  
    /**
     * Set by cancel and cleared when a new request starts; run checks it before connecting and
     * before each read, so a cancel stops the transfer.
     */
    private boolean cancelled = false;

    public static final InputStream openResource(Class cls, String name) {
        return com.solsatra.android.startup.DeviceIdProvider.getResourceAsStream(name);
    }

    /**
     * Cancels the current HTTP request
     */
    private synchronized void cancel() {
        if (!cancelled ) {
            cancelled = true;

            if (connection != null) {
                try {
                    synchronized (connection) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                }

                try {
                    synchronized (connection) {
                        connection.close();
                    }
                } catch (Exception e) {
                }

                try {
                    synchronized (outputStream) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                }
                outputStream = null;
            }

            inputStream = null;
            connection = null;
            inProgress = false;
            // A timeout cancel from the requesting thread leaves worker set, so the request
            // methods still join it.
            if (worker == Thread.currentThread()) {
                worker = null;
            }
        }
    }

    /**
       * Reset the current HTTP channel for reuse
       */
    public final void reset() {
        // After run has finished, cancelled is already true, so this cancel does nothing and only
        // response is cleared.
        cancel();
        response = null;
    }

    /**
       * Makes a GET request to a specified URL: Host + Route
       * 
       * @param host
       *            -> Host
       * @param route
       *            -> Route
       */
    public final void requestGet(String host, String route) {
        Node.log((new StringBuffer()).append(
                "CONNECT TO SERVER").append(
                host).append(route).toString());
        isPost = false;
        startTime = System.currentTimeMillis();
        // Waits for the previous request; after timeoutMs, cancel closes its streams and sets
        // inProgress false, which ends the loop.
        while (inProgress) {
            try {
                if (System.currentTimeMillis() - startTime > timeoutMs) {
                    cancel();
                }
                synchronized (this) {
                wait(50L);
                }
            } catch (Exception e) {
            }
            
        }
        // Only the worker nulls worker in cancel, so a thread still running is joined first.
        if (worker != null) {
            try {
                worker.join();
            } catch (Exception e) {
            }
        }
        // reset must come before inProgress is raised, because its cancel sets inProgress false.
        reset();
        inProgress = true;
        cancelled = false;
        url = (new StringBuffer()).append(host).append(route).toString();
        // Each request gets a new thread, which reads the url, body and isPost values set above.
        worker = new Thread(this);
        worker.start();
    }

    /**
       * Makes a POST request to a specified URL: Host
       * 
       * @param host
       *            -> POST URL
       * @param postData
       *            -> JSON string data
       */
    public final void requestPost(String host, String postData) {
        Node.log((new StringBuffer()).append(
                "CONNECT TO SERVER").append(
                host).append("\t").append(postData).toString());
        isPost = true;
        startTime = System.currentTimeMillis();
        while (inProgress) {
            try {
                if (System.currentTimeMillis() - startTime > timeoutMs) {
                    cancel();
                }
                synchronized (this) {
                    wait(50L);
                }
            } catch (Exception e) {
            }
            
        }
        if (worker != null) {
            try {
                worker.join();
            } catch (Exception e) {
            }
        }
        reset();
        inProgress = true;
        cancelled = false;
        // POST treats host as the full URL; body must not be null, or run ends without connecting.
        url = host;
        body = postData;
        worker = new Thread(this);
        worker.start();
    }

    public final boolean isInProgress() {
        return inProgress;
    }

    @Override
    public final void run() {
        // A null url, or a POST with a null body, ends the request with response left null.
        if (url == null) {
            cancel();
            inProgress = false;
            return;
        }
        if (isPost && body == null) {
            cancel();
            inProgress = false;
            return;
        }
        try {
            if (cancelled) {
                inProgress = false;
                return;
            }
            connection = (HttpConnection) Connector.openConnection(url);
            if (isPost) {
                connection.setRequestMethod("POST");
            } else {
                connection.setRequestMethod("GET");
            }
            connection.setRequestProperty("Connection", "close");
            if (isPost) {
                connection.setRequestProperty("Content-Type", "application/json");
                String data = body;
                // The body is encoded with the platform default charset, and Content-Length counts
                // those bytes, not characters.
                byte[] bytes = data.getBytes();
                connection.setRequestProperty("Content-Length",
                        String.valueOf(bytes.length));
                outputStream = connection.getOutputStream();
                outputStream.write(bytes, 0, bytes.length);
                outputStream.flush();
            }

            // Any status other than 200 ends the request with response null, without reading the
            // body.
            if (connection.getResponseCode() != 200) {
                cancel();
                inProgress = false;
                return;
            }
            if (cancelled) {
                inProgress = false;
                return;
            }

            synchronized (connection) {
                inputStream = connection.getInputStream();
            }
            Thread.yield();

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buf = new byte[16];
            int read = 0;
            // Reads in 16-byte chunks and checks cancelled before each read, so a cancel takes
            // effect between chunks.
            while (read != -1) {
                if (cancelled) {
                    inProgress = false;
                    return;
                }
                read = inputStream.read(buf, 0, buf.length);
                if (read == -1)
                    break;
                outStream.write(buf, 0, read);
            }
            // Decoded with the platform default charset.
            response = outStream.toString();
            outStream.toByteArray();

        } catch (Exception e) {
            inProgress = false;
        } finally {
            // Always runs teardown, which sets inProgress false and, on this thread, clears
            // worker; that is the completion signal for code polling isInProgress.
            cancel();
        }
    }
}
