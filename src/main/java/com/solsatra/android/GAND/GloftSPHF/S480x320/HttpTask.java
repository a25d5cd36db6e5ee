/*
 * Runs one HTTP GET or JSON POST at a time on a background thread. startGet and startPost wait for
 * any running request, cancelling it after sendTimeout ms, then join the old worker, reset, and
 * start a new thread on run. run connects, writes the body for POST, reads the reply only on
 * status 200, and ends by calling cancel, which closes the streams and clears inProgress. Callers
 * poll isInProgress and then read response, which stays null on any failure or cancellation.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.net.connection.Connector;
import app.net.connection.HttpConnection;
import com.solsatra.android.startup.DeviceIdProvider;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class HttpTask implements Runnable {
   private Thread worker;
   private HttpConnection connection;
   private InputStream input;
   private OutputStream output;
   private String url;
   private String body;
   private boolean isPost;
   private boolean inProgress;
   /**
    * Once set, cancel does nothing until the next start clears it.
    */
   private boolean cancelled;
   public String response;
   private static String cachedHost;
   /**
    * Read once from Config.sendTimeout when the class loads, in milliseconds.
    */
   private static final long timeout;
   private long startTime;

   static {
      timeout = (long)Config.sendTimeout;
   }

   public HttpTask() {
      this.worker = null;
      this.connection = null;
      this.input = null;
      this.output = null;
      this.isPost = false;
      this.inProgress = false;
      this.cancelled = false;
   }

   public static final InputStream openResource(Class clazz, String name) {
      return DeviceIdProvider.getResourceAsStream(name);
   }

   /**
    * Runs once per request: it closes each resource in its own try, so one failure does not skip
    * the others, then marks the task idle and drops the worker.
    */
   private synchronized void cancel() {
      if(!this.cancelled) {
         this.cancelled = true;
         if(this.connection != null) {
            try {
               // Locking on connection keeps this close from overlapping run while it opens the
               // input stream.
               synchronized(this.connection) {
                  this.input.close();
               }
            } catch (Exception e) {
               ;
            }

            try {
               synchronized(this.connection) {
                  this.connection.close();
               }
            } catch (Exception e) {
               ;
            }

            try {
               synchronized(this.output) {
                  this.output.close();
               }
            } catch (Exception e) {
               ;
            }

            this.output = null;
         }

         this.input = null;
         this.connection = null;
         this.inProgress = false;
         this.worker = null;
      }

   }

   public final void reset() {
      this.cancel();
      this.response = null;
   }

   public final void startGet(String host, String path) {
      XmlNode.logDebug(new StringBuffer().append("CONNECT TO SERVER").append(host).append(path).toString());
      // The old worker is captured before waiting, because cancel nulls worker.
      Thread previous = this.worker;
      this.isPost = false;
      this.startTime = System.currentTimeMillis();
      // wait for a running request to end, cancelling it once it takes too long
      while(this.inProgress) {
         try {
            // With sendTimeout 5000, a request still running 5 s after this call is cancelled; the
            // flag is checked every 50 ms.
            if(System.currentTimeMillis() - this.startTime > timeout) {
               this.cancel();
            }

            synchronized(this) {
               this.wait(50L);
            }
         } catch (Exception e) {
            ;
         }
      }

      // Joining lets the old thread finish leaving run before the shared fields are reset.
      if(previous != null) {
         try {
            previous.join();
         } catch (Exception e) {
            ;
         }
      }

      this.reset();
      this.inProgress = true;
      this.cancelled = false;
      // The GET target is host followed directly by path.
      this.url = new StringBuffer().append(host).append(path).toString();
      this.worker = new Thread(this);
      this.worker.start();
   }

   public final void startPost(String host, String jsonBody) {
      XmlNode.logDebug(new StringBuffer().append("CONNECT TO SERVER").append(host).append("\t").append(jsonBody).toString());
      Thread previous = this.worker;
      this.isPost = true;
      this.startTime = System.currentTimeMillis();
      // wait for a running request to end, cancelling it once it takes too long
      while(this.inProgress) {
         try {
            if(System.currentTimeMillis() - this.startTime > timeout) {
               this.cancel();
            }

            synchronized(this) {
               this.wait(50L);
            }
         } catch (Exception e) {
            ;
         }
      }

      if(previous != null) {
         try {
            previous.join();
         } catch (Exception e) {
            ;
         }
      }

      this.reset();
      this.inProgress = true;
      this.cancelled = false;
      // A POST goes to host alone, with jsonBody as the request body.
      this.url = host;
      this.body = jsonBody;
      this.worker = new Thread(this);
      this.worker.start();
   }

   public final boolean isInProgress() {
      return this.inProgress;
   }

   @Override
   public final void run() {
      // A missing url, or a POST without a body, ends the request with response still null.
      if(this.url == null) {
         this.cancel();
         this.inProgress = false;
      } else if(this.isPost && this.body == null) {
         this.cancel();
         this.inProgress = false;
      } else {
         try {
            // A cancel that arrives before connecting ends here without opening anything.
            if(this.cancelled) {
               this.inProgress = false;
               return;
            }

            String s = this.url;
            this.connection = (HttpConnection)Connector.openConnection(s);
            if(this.isPost) {
               this.connection.setRequestMethod("POST");
            } else {
               this.connection.setRequestMethod("GET");
            }

            this.connection.setRequestProperty("Connection", "close");
            if(this.isPost) {
               this.connection.setRequestProperty("Content-Type", "application/json");
               String payload = this.body;
               // Content-Length counts the bytes in the platform default charset, the same bytes
               // written below.
               byte[] data = payload.getBytes();
               this.connection.setRequestProperty("Content-Length", String.valueOf(data.length));
               this.output = this.connection.openOutputStream();
               this.output.write(data, 0, data.length);
               this.output.flush();
            }

            // Any status other than 200 ends the request with response still null.
            if(this.connection.getResponseCode() != 200) {
               this.cancel();
               this.inProgress = false;
               return;
            }

            if(this.cancelled) {
               this.inProgress = false;
               return;
            }

            synchronized(this.connection) {
               this.input = this.connection.openInputStream();
            }

            Thread.yield();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[16];
            int bytesRead = 0;

            // cancelled is checked before each 16-byte read, so a cancel from another thread stops
            // the loop.
            while(bytesRead != -1) {
               if(this.cancelled) {
                  this.inProgress = false;
                  return;
               }

               bytesRead = this.input.read(buffer, 0, 16);
               if(bytesRead == -1) {
                  break;
               }

               stream.write(buffer, 0, bytesRead);
            }

            // Decoded with the platform default charset.
            this.response = stream.toString();
            stream.toByteArray();
            return;
         } catch (Exception e) {
            // Errors are swallowed and response stays null; the finally block still closes
            // everything through cancel.
            this.inProgress = false;
         } finally {
            this.cancel();
         }

      }
   }
}
