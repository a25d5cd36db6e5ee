/*
 * Performs one HTTP GET or POST on a background thread and keeps the reply text in response.
 * startGet and startPost first wait, polling every 50 ms, for a running request to finish or pass
 * the timeout, then join the old worker, clear state and start a new thread on run. run sends the
 * body for POST and reads the reply only after status 200, and every exit path ends in cancel,
 * which closes streams and clears inProgress. Callers poll isInProgress, then read response, which
 * stays null after any failure.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import app.net.connection.Connector;
import app.net.connection.HttpConnection;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class HttpRequestTask implements Runnable {
  private static String cachedUrl = null;
  
  // Longest time to wait for a running request before it is
  // cancelled (milliseconds)
  private static final long timeoutMillis = NetworkConfig.timeoutMs;

  private String url;

  // Request payload sent when POST mode is active
  private String requestBody;

  private Thread worker = null;
  private HttpConnection connection = null;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private boolean isPost = false;
  /**
   * Set by the start methods before the worker starts and cleared by cancel or run's early exits;
   * the start methods wait on it and callers poll it through isInProgress.
   */
  private boolean inProgress = false;
  private boolean cancelled = false;
  /**
   * Written by the worker and read by callers with no lock; null from reset until a 200 reply has
   * been read to the end.
   */
  public String response;
  private long startTime;

  public static final InputStream loadResource(Class<?> resourceClass, String resourcePath) {
    return com.solsatra.android.platform.DeviceIdProvider.getResourceAsStream(resourcePath);
  }

  /**
   * Each close sits in its own try, so a failure or a stream that was never opened does not stop
   * the later steps; the references are then dropped so the next request begins with none.
   */
  private synchronized void cancel() {
    if (!this.cancelled) {
      this.cancelled = true;
      if (this.connection != null) {
        try {
          synchronized(this.connection) {
            this.inputStream.close();
          }
        } catch (Exception e) {}

        try {
          synchronized(this.connection) {
            this.connection.close();
          }
        } catch (Exception e) {}

        try {
          synchronized(this.outputStream) {
            this.outputStream.close();
          }
        } catch (Exception e) {}

        this.outputStream = null;
      }

      this.inputStream = null;
      this.connection = null;
      this.inProgress = false;
      this.worker = null;
    }
  }

  public final void reset() {
    this.cancel();
    this.response = null;
  }

  public final void startGet(String addr, String request) {
    XmlElement.logDebug( "CONNECT TO SERVER" + addr + request );
    this.isPost = false;
    this.startTime = System.currentTimeMillis();
    Thread previous = this.worker;

    // No code here calls notify, so each wait lasts 50 ms; with timeoutMillis at 5000, about 100
    // polls pass before cancel is called. timeoutMillis was read once at class load, so later
    // changes to NetworkConfig.timeoutMs do not apply.
    while(this.inProgress) {
      try {
        if(System.currentTimeMillis() - this.startTime > timeoutMillis) {
          this.cancel();
        }

        synchronized(this) {
          this.wait(50L);
        }
      } catch (Exception e) {}
    }

    // Waits for the old worker to leave run, so its final cancel cannot clear the fields of the
    // request about to start.
    if(previous != null) {
      try {
        previous.join();
      } catch (Exception e) {}
    }

    this.reset();
    this.inProgress = true;
    this.cancelled = false;
    this.url = addr + request;
    if(this.worker != null) {
      try {
        this.worker.join();
      } catch (Exception e) {}
    }

    this.worker = new Thread(this);
    this.worker.start();
  }

  public final void startPost(String addr, String request) {
    XmlElement.logDebug( "CONNECT TO SERVER" + addr + "\t" + request );
    this.isPost = true;
    this.startTime = System.currentTimeMillis();
    Thread previous = this.worker;

    while(this.inProgress) {
      try {
        if(System.currentTimeMillis() - this.startTime > timeoutMillis) {
          this.cancel();
        }

        synchronized(this) {
          this.wait(50L);
        }
      } catch (Exception e) {}
    }

    if(previous != null) {
      try {
        previous.join();
      } catch (Exception e) {}
    }

    this.reset();
    this.inProgress = true;
    this.cancelled = false;
    // Unlike startGet, the request string becomes the POST body rather than part of the URL.
    this.url = addr;
    this.requestBody = request;
    if(this.worker != null) {
      try {
        this.worker.join();
      } catch (Exception e) {}
    }

    this.worker = new Thread(this);
    this.worker.start();
  }

  public final boolean isInProgress() {
    return this.inProgress;
  }

  @Override
  public final void run() {
    if(this.url == null) {
      this.cancel();
      this.inProgress = false;
    } else if(this.isPost && this.requestBody == null) {
      this.cancel();
      this.inProgress = false;
    } else {
      try {
        if(this.cancelled) {
          this.inProgress = false;
          return;
        }

        this.connection = (HttpConnection)Connector.openConnection(this.url);
        if(this.isPost) {
          this.connection.setRequestMethod("POST");
        } else {
          this.connection.setRequestMethod("GET");
        }

        this.connection.setRequestProperty("Connection", "close");
        if(this.isPost) {
          this.connection.setRequestProperty("Content-Type", "application/json");
          String request = requestBody;
          // getBytes uses the platform default charset, and Content-Length counts bytes, not
          // characters: "é" is 2 bytes under UTF-8 but 1 character.
          byte[] body = request.getBytes();
          this.connection.setRequestProperty("Content-Length", String.valueOf(body.length));
          this.outputStream = this.connection.openOutputStream();
          this.outputStream.write(body, 0, body.length);
          this.outputStream.flush();
        }

        int code = this.connection.getResponseCode();
        // Any other status, including other 2xx codes, ends the request with response still null
        // from reset.
        if(code != 200) {
          this.cancel();
          this.inProgress = false;
          return;
        }

        if(this.cancelled) {
          this.inProgress = false;
          return;
        }

        synchronized(this.connection) {
          this.inputStream = this.connection.openInputStream();
        }

        Thread.yield();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[16];

        // The write sits in the loop's update step, so it runs only after a read returned data;
        // the -1 check breaks before writing.
        for(int read = 0; read != -1; outputStream.write(buffer, 0, read)) {
          if(this.cancelled) {
            this.inProgress = false;
            return;
          }

          read = this.inputStream.read(buffer, 0, buffer.length);
          if(read == -1) {
            break;
          }
        }

        this.response = outputStream.toString();
        outputStream.toByteArray();
      } catch (Exception e) {
        this.inProgress = false;
      } finally {
        // Runs on success too, closing everything and clearing inProgress; response survives
        // because cancel does not touch it.
        this.cancel();
      }

    }
  }
}
