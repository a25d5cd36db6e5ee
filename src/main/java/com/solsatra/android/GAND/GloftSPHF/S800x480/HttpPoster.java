/*
 * Runs one HTTP GET or JSON POST at a time on a background thread and keeps the reply text for
 * callers who poll. connect and connectWithBody first wait in 50 ms steps for any running request
 * to end, cancelling it once requestTimeoutMs has passed since the call. They then join the old
 * thread, clear the state and start a new Thread that runs run(). run opens the connection, writes
 * the body for POST, accepts only status 200 and reads the whole reply into response. It always
 * ends through cancel(), which closes the streams and the connection and clears inProgress.
 * Callers poll isInProgress() and then read response, which stays null on any failure.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import app.net.connection.Connector;
import app.net.connection.HttpConnection;
import com.solsatra.android.wrapper.DeviceIdProvider;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Minimal HTTP client for server communication.
 * 
 * Handles GET/POST connections, response collection, threading,
 * timeouts, and cleanup.
 */
public final class HttpPoster implements Runnable {

    /**
     * Set by the worker only after the whole body of a 200 reply has been read; it is null after
     * reset() and stays null on any other status, on an exception, or when a cancel cuts the read
     * short.
     */
    public String response;

    private Thread worker = null;

    private HttpConnection connection = null;

    private String url;

    private String body;

    private InputStream inputStream = null;

    private OutputStream outputStream = null;

    private boolean isPost = false;

    private boolean inProgress = false;

    /**
     * Stays true after every cancel(), including the one that ends a normal run, so each connect
     * must clear it after reset() or the new worker would return at its first check.
     */
    private boolean cancelled = false;

    private static String lastError = null;

    /**
     * The time the latest connect call began; the wait loops measure the timeout from it.
     */
    private long startTime;

    /**
     * Copied once when this class is initialised, so later changes to Settings2.requestTimeoutMs
     * have no effect here. With 5000, a new call waits about 5 s plus one 50 ms step before it
     * cancels an older request.
     */
    private static final long requestTimeoutMs = Settings2.requestTimeoutMs;


      public final static InputStream loadResource(Class cls, String path)
      {
          return DeviceIdProvider.getResourceAsStream(path );
      }

    /**
     * Guarded by cancelled, so only the first call after a connect closes anything. Each close
     * sits in its own try, so a null stream (synchronizing on null throws NullPointerException) or
     * a failed close does not stop the rest.
     */
    private synchronized void cancel() {
        if (!cancelled) {
            cancelled = true;
            if (connection != null) {
                try {
                    synchronized (connection) {
                        inputStream.close();
                    }
                } catch (Exception _ex) {
                }
                try {
                    synchronized (connection) {
                        connection.close();
                    }
                } catch (Exception _ex) {
                }
                try {
                    synchronized (outputStream) {
                        outputStream.close();
                    }
                } catch (Exception _ex) {
                }
                outputStream = null;
            }
            inputStream = null;
            connection = null;
            inProgress = false;
            worker = null;
        }
    }

    public final void reset() {
        cancel();
        response = null;
    }

    public final void connect(final String _baseUrl, final String _path) {
        XmlElement.log(new StringBuffer().append("CONNECT TO SERVER").append(_baseUrl).append(_path).toString());
        isPost = false;
        // Captured before the wait loop because cancel() sets worker to null; this local keeps a
        // handle so the old thread can still be joined.
        final Thread _previous = worker;
        startTime = System.currentTimeMillis();
        // The loop ends when the worker's final cancel() clears inProgress, or when this branch
        // calls cancel() after the timeout; for example, with a 5000 ms limit a request that hangs
        // is cut off about 5 s after the call.
        while (inProgress) {
            try {
                if (System.currentTimeMillis() - startTime > requestTimeoutMs) {
                    cancel();
                }
                // wait() needs the object's monitor, or it throws IllegalMonitorStateException.
                synchronized (this) {
                    wait(50L);
                }
            } catch (Exception e) {
            }
        }
        if (_previous != null) {
            try {
                // Joining makes sure the old run(), including its finally cancel(), has ended
                // before the shared fields are reused.
                _previous.join();
            } catch (Exception _ex) {
            }
        }
        reset();
        inProgress = true;
        // Must follow reset(), because reset() calls cancel(), which sets cancelled to true.
        cancelled = false;
        // The two parts are joined with no separator added, so any slash must already be at the
        // end of one part or the start of the other.
        url = new StringBuffer().append(_baseUrl).append(_path).toString();
        if (worker != null) {
            try {
                worker.join();
            } catch (Exception _ex) {
            }
        }
        worker = new Thread(this);
        worker.start();
    }

    public final void connectWithBody(final String _url, final String _body) {
        XmlElement.log(new StringBuffer().append("CONNECT TO SERVER").append(_url).append("\t").append(_body).toString());
        isPost = true;
        final Thread _previous = worker;
        startTime = System.currentTimeMillis();
        while (inProgress) {
            try {
                if (System.currentTimeMillis() - startTime > requestTimeoutMs) {
                    cancel();
                }
                synchronized (this) {
                    wait(50L);
                }
            } catch (Exception e) {
            }
        }
        if (_previous != null) {
            try {
                _previous.join();
            } catch (Exception _ex) {
            }
        }
        reset();
        inProgress = true;
        cancelled = false;
        // Unlike connect, the URL is used whole, and the body must not be null, or run() cancels
        // at once.
        url = _url;
        body = _body;
        if (worker != null) {
            try {
                worker.join();
            } catch (Exception _ex) {
            }
        }
        worker = new Thread(this);
        worker.start();
    }

    public final boolean isInProgress() {
        return inProgress;
    }

    /**
     *  Executes the HTTP request and collects the response
     */
    @Override
    public final void run() {
        // These early returns come before the try, so they call cancel() themselves, since the
        // finally block does not cover them.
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
            // Kept in the field so that a timeout cancel() on the caller's thread can close the
            // connection while this thread is blocked.
            connection = (HttpConnection) Connector.openConnection(url);
            if (isPost) {
                connection.setRequestMethod("POST");
            } else {
                connection.setRequestMethod("GET");
            }
            connection.setRequestProperty("Connection", "close");
            if (isPost) {
                connection.setRequestProperty("Content-Type", "application/json");
                final String _temp = body;
                // getBytes uses the platform default charset, so a body with non-ASCII text can
                // have more bytes than characters; that is why Content-Length is taken from the
                // byte array.
                final byte[] _bytes = _temp.getBytes();
                connection.setRequestProperty("Content-Length", String.valueOf(_bytes.length));
                outputStream = connection.openOutputStream();
                outputStream.write(_bytes, 0, _bytes.length);
                outputStream.flush();
            }
            final int err = connection.getResponseCode();
            // Any other code, including another 2xx such as 204, is treated as failure, and
            // response stays null.
            if (err != 200) {
                cancel();
                inProgress = false;
                return;
            }
            if (cancelled) {
                inProgress = false;
                return;
            }
            // Opened under the connection's lock, the same lock cancel() takes before closing
            // inputStream, so the two steps do not run at once.
            synchronized (connection) {
                inputStream = connection.openInputStream();
            }
            Thread.yield();
            final ByteArrayOutputStream _output = new ByteArrayOutputStream();
            // Reads 16 bytes at a time; a 100-byte reply takes 7 reads (6 full ones plus 4 bytes)
            // before read returns -1.
            final byte[] _buffer = new byte[16];
            int _readBytes = 0;
            while (_readBytes != -1) {
                if (cancelled) {
                    inProgress = false;
                    return;
                }
                _readBytes = inputStream.read(_buffer, 0, 16);
                if (_readBytes == -1) break;
                _output.write(_buffer, 0, _readBytes);
            }
            // Decoded with the platform default charset.
            response = _output.toString();
            _output.toByteArray();
        } catch (Exception _ex) {
            inProgress = false;
        } finally {
            // Runs after the early returns inside the try as well, so every path ends by closing
            // the streams and clearing inProgress and worker.
            cancel();
        }
    }
}
