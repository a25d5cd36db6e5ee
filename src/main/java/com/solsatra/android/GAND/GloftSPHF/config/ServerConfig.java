/*
 * Obtains an ETSAPI string for a game version and GGI, cached in memory, stored under
 * "serverconfig", or requested from a server. getEtsApi returns the cached value, else one that
 * loadServerConfig accepts from storage. Failing both, it sets state to 1, packs a query into
 * 6-bit characters and sends it through HttpRequester, returning "0". saveServerConfig must be
 * called afterwards. Once the client has finished and holds pendingData, it takes ETSAPI from the
 * reply, rewrites the stored lines and resets state to 0.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import java.io.InputStream;
import app.recordstore.f;
import app.recordstore.j;
import com.solsatra.android.platform.ResourceLoader;

public final class ServerConfig
{
  private String ggi;
  private String gameVersion;
  private String etsApi;
  /**
   * 0 while idle, 1 after getEtsApi sent a request whose reply saveServerConfig has not yet
   * consumed.
   */
  private int state = 0;
  
  /**
   * Created on the first request and reused for later ones.
   */
  private HttpRequester client = null;
  
  public ServerConfig(String ggi, String gameVersion)
  {
    this.gameVersion = gameVersion;
    this.ggi = ggi;
  }

  public static final InputStream getResourceAsStream(Class clazz, String name) {
    return ResourceLoader.getResourceAsStream(name);
  }
  
  /**
   * Returns the 0-based field of text between separators, or null when the field does not exist.
   * For "GGI|123" and field 1, end starts at 3, the loop sets start to 3 and end to -1, end
   * becomes 7 and start 4, giving "123".
   */
  private static String splitField(String text, int field, char separator) {
    int start = 0;
    int end;
    int i;
    String buffer;
    
    try {
      end = text.indexOf(separator, start + 1);
      // Each pass moves start onto the previous end separator; when none remains start becomes -1,
      // which marks a missing field.
      for (i = field; (i > 0) && (start != -1); i--) {
        start = end;
        end = text.indexOf(separator, end + 1);
      }

      if (start == -1) {
        buffer = null;
        return buffer;
      }

      if (end == -1) {
        end = text.length();
      }

      /*
       * Remove prepending separator
       */
      if (field > 0) {
        start ++;
      }

      /*
       * Return empty string
       */
      if (start == end) {
        buffer = "";
         return buffer;

      }

      /*
       * Return null
       */
      if (start > end) {
        buffer = null;
        return buffer;
      }

      buffer = null;
      char[] temp = new char[end - start];
      text.getChars(start, end, temp, 0);
      buffer  = new String(temp);
      return buffer;
    }
    catch (IndexOutOfBoundsException e) {
    }
    return null;
  }


  /**
   * Accepts the stored lines only if GameVer and GGI equal the constructor values and Date is
   * within dateTolerance days. GameVer, GGI and ETSAPI must also all be present; any mismatch
   * returns false immediately.
   */
  private boolean loadServerConfig()
  {
    f file = null;
        
    try {
      file = f.f("serverconfig", false);
      String str = null;
      String storedVersion = null;
      String storedGgi = null;
      int count = file.xF();
      
      // Entries are numbered 1 through count inclusive.
      for (int i = 1; i <= count; i++) {
        str = new String(file.ic(i));

        String key = splitField(str, 0, '|');
        String value = splitField(str, 1, '|');

        str = new StringBuffer().append(str).append(key).append(value).toString();
        
        if (key.compareTo("GameVer") == 0) {
          storedVersion = new String(value);
          
          if (storedVersion.compareTo(gameVersion) != 0) {
            return false;
          }
        } else if (key.compareTo("GGI") == 0) {
          storedGgi = new String(value);
          
          if (storedGgi.compareTo(ggi) != 0) {
            return false;
          }
        } else if (key.compareTo("Date") == 0) {
          // A malformed Date or a line lacking a value throws; the generic catch swallows it and
          // the method ends at the final return false.
          int year = Integer.parseInt(splitField(value, 0, '-'));
          int dayc = Integer.parseInt(splitField(value, 1, '-'));
          long time = System.currentTimeMillis() / 1000L;
          int cYear = (int)(time / 31536000L) + 1970;
          // Both year and day-of-year assume 365-day years, matching saveServerConfig, so a stored
          // year Y and day 10 with tolerance 5 fails once the year passes Y or the day exceeds 15.
          int cDay = (int)(time / 86400L) - (cYear - 1970) * 365;
          if ((year < cYear) || ((year == cYear) && (cDay > dayc + BaseTracker.dateTolerance))) {
            return false;
          }
        } else if (key.compareTo("ETSAPI") == 0) {
          etsApi = new String(value);
        }
      }



      if ((etsApi != null) && (storedVersion != null) && (storedGgi != null)) {
        if (BaseTracker.DEBUG) {
          new StringBuffer().append("m_sETSAPI: ").append(etsApi).toString();
          new StringBuffer().append("gameVersion: ").append(storedVersion).toString();
          new StringBuffer().append("ggi: ").append(storedGgi).toString();
        }
        return true;
      }

      return false;

    } catch (j e) {
    } catch (Exception ex) {
      if (BaseTracker.DEBUG) {
        new StringBuffer().append("LoadServerConfig. Exception ").append(ex).toString();
      }
    } finally {
      try {
        if (file != null) {
          file.xD();
        }
      } catch (Exception ex) {
        if (BaseTracker.DEBUG) {
          new StringBuffer().append("LoadServerConfig. Exception ").append(ex).toString();
        }
        // A failed close always reports failure
        return false;
      }
    }

    return false;
  }
  
  /**
   * Does work only while state is 1, the client is no longer in progress and pendingData is set.
   * It returns whether any ETSAPI is known, so a cached value yields true even when nothing ran.
   */
  public final boolean saveServerConfig() {
    if (state == 1 && !client.isInProgress() && client.pendingData != null) {
      // Keys sit at even field indices with values just after them: "x|1|ETSAPI|abc" yields key x,
      // then ETSAPI with value abc, then null at field 4, ending the loop.
      for (int i = 0; ; i += 2) {
        String key = splitField(client.pendingData, i, '|');
        
        if (key == null) {
          break;
        }
        
        if (key.equals("ETSAPI")) {
          etsApi = splitField(client.pendingData, i + 1, '|');
        }
      }

      f file = null;

      try {
        // A j thrown by fd is swallowed so the writes below still run.
        try {
          f.fd("serverconfig");
        } catch (j e) {
        }

        file = f.f("serverconfig", true);

        // Each line uses the key|value form that loadServerConfig parses; without ETSAPI a later
        // load returns false.
        String str = new StringBuffer().append("GameVer|").append(gameVersion).toString();
        file.m(str.getBytes(), 0, str.length());

        str = new StringBuffer().append("GGI|").append(ggi).toString();
        file.m(str.getBytes(), 0, str.length());

        long time = System.currentTimeMillis() / 1000L;
        int cYear = (int)(time / 31536000L) + 1970;
        int cDay = (int)(time / 86400L) - (cYear - 1970) * 365;

        str = new StringBuffer().append("Date|").append(cYear).append("-").append(cDay).toString();
        file.m(str.getBytes(), 0, str.length());

        if (etsApi != null) {
          str = new StringBuffer().append("ETSAPI|").append(etsApi).toString();
          file.m(str.getBytes(), 0, str.length());
       }
      } catch (Exception ex) {
        if (BaseTracker.DEBUG) {
          new StringBuffer().append("SaveServerConfig: Exception ").append(ex).toString();
        }
      } finally {
        try {
          if (file != null) {
            file.xD();
          }
        } catch (Exception ex) {
          if (BaseTracker.DEBUG) {
            new StringBuffer().append("SaveServerConfig: Exception ").append(ex).toString();
          }
        }
      }

      // Reset even if writing failed; when no ETSAPI arrived, the next getEtsApi call sends a
      // fresh request.
      state = 0;
    }

    return etsApi != null;
  }


  /**
   * Every call that finds no cached or stored value sends another request and returns "0" while
   * the reply is pending.
   */
  public final String getEtsApi()
  {
    if (etsApi != null){
      return etsApi;
    }

    if (loadServerConfig()) {
      return etsApi;
    }

    state = 1;
    /*
     * Build the request query
     */
    String str = new StringBuffer().append("f|1").append("|i|").append(ggi).append("|v|").append(gameVersion).append("|").toString();

    if (str != null) {
      byte[] data =  str.getBytes();
      // Sizes the buffer in 6-bit characters plus slack: 10 characters are 80 bits, 13 with
      // remainder 2, so 15; 3 characters are 24 bits, exactly 4, so 5.
      int len = (str.length() << 3) / 6;

      if ((str.length() << 3) % 6 != 0)
        len += 2;
      else {
        len++;
      }
      byte[] tempString = new byte[len];

      for(int i = 0; i < len; i++) {
        tempString[i] = 0;
      }

      int pos = 0;
      // balance counts bits of data[pos] not yet emitted. Each step emits the lowest 6, borrowing
      // low bits of the next byte when fewer remain, so three bytes become four characters.
      int balance = 8;
      int counter = 0;
      byte byteToConvert = 0;

      // Pack the bytes into 6-bit URL-safe characters
      while (pos < str.length()) {
        if (balance < 6) {
          byteToConvert = (byte)((data[pos] & 0xFF) >> 8 - balance);
          pos++;
          if (pos < str.length()) {
            // Only bits that land below bit 6 survive the later 0x3F mask, so sign extension here
            // is harmless.
            byteToConvert = (byte)(byteToConvert | (data[pos] << balance));
            balance += 2;
          }
        } else {
          byteToConvert = (byte)((data[pos] & 0xFF) >> 8 - balance);
          balance -= 6;
          if (balance == 0) {
            balance = 8;
            pos++;
          }
        }

        byteToConvert = (byte)(byteToConvert & 0x3F);

        // 0-25 map to a-z, 26-51 to A-Z, 52-61 to 0-9, 62 to '_' and 63 to '-'. The lone byte 'f'
        // (0x66) gives 38 then 1, encoding as "Mb".
        if (byteToConvert < 26) {
          byteToConvert = (byte)(97 + byteToConvert);
        }
        else if (byteToConvert < 52) {
          byteToConvert = (byte)(65 + (byteToConvert - 26));
        }
        else if (byteToConvert < 62) {
          byteToConvert = (byte)(48 + (byteToConvert - 52));
        }
        else if (byteToConvert == 62) {
          byteToConvert = 95;
        }
        else {
          byteToConvert = 45;
        }

        tempString[counter] = byteToConvert;

        counter++;
      }

      str = new String(tempString, 0, counter);
      // The packed query travels as parameter b.
      str = new StringBuffer().append("?b=").append(str).toString();

      if (client == null) {
        client = new HttpRequester();
      }

      new StringBuffer().append("AAAAAAAAAAAAAAAAAAAAAAAAAA ").append("http://config.example/ope/ServerConfig.php").append("").append(str).toString();
      /*
       * Make request to server
       */
      client.request("http://config.example/ope/ServerConfig.php", str);

    }

    return "0";
  }
}
