/*
 * Finds the ETSAPI value for a game's GGI id and version: first from memory, then from a
 * "serverconfig" record store, then from a server request. getResult tries the first two and, when
 * both fail, starts an HTTP GET and returns "0". isReady must then be polled until the request
 * finishes; it parses the reply and rewrites the store with the version, the GGI id, a day stamp
 * and the ETSAPI value. The store holds one "Key|value" string per record, and getField splits
 * both those records and the reply on '|'.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.recordstore.RecordStore;
import app.recordstore.RecordStoreException2;
import com.solsatra.android.startup.DeviceIdProvider;
import java.io.InputStream;

public final class ServerConfig {
  private String gameVersion;
  private String ggiId;
  private String etsApi;
  /**
   * Created on the first network lookup and reused for later ones; isReady reads its response.
   */
  private HttpTask configRequest;
  /**
   * Is 1 while a request started by getResult has not yet been handled by isReady, and 0
   * otherwise.
   */
  private int state;

  public ServerConfig(final String ggiId, final String gameVersion) {
    this.configRequest = null;
    this.gameVersion = gameVersion;
    this.ggiId = ggiId;
  }

  public static final InputStream openResource(final Class type, final String name) {
    return DeviceIdProvider.getResourceAsStream(name);
  }

  // Returns the n-th field of str separated by c, or null if there is none.
  private static String getField(final String str, final int n, final char c) {
    // Fields count from 0, and the search for the first separator starts at index 1. For
    // "GameVer|1.0", field 0 is "GameVer" (0 to 7). Field 1 is "1.0": start 7 steps past the bar
    // to 8, and end -1 becomes the length 11. For field 2, start becomes -1, so the result is
    // null. An empty field between two separators gives "".
    int start = 0;
    int end = str.indexOf(c, 1);
    for (int remaining = n; remaining > 0; --remaining) {
      if (start == -1) {
        return null;
      }
      final int next = str.indexOf(c, end + 1);
      start = end;
      end = next;
    }
    if (start == -1) {
      return null;
    }
    if (end == -1) {
      end = str.length();
    }
    // Past field 0, start sits on the separator itself, so it is stepped over.
    if (n > 0) {
      ++start;
    }
    if (start == end) {
      return "";
    }
    if (start > end) {
      return null;
    }
    try {
      final char[] array = new char[end - start];
      str.getChars(start, end, array, 0);
      return new String(array);
    } catch (IndexOutOfBoundsException ex) {
      return null;
    }
  }

  /**
   * Gives true only when the store exists, its GameVer and GGI records equal the constructor's
   * values, no Date record is stale, and an ETSAPI record was read; a mismatch returns at once.
   * Records are read by ids 1 to the record count. Any exception gives false, such as a Date value
   * that is not two numbers joined by '-'. A failure to close the store also gives false, since
   * the return in finally replaces the earlier result.
   */
  private boolean loadServerConfig() {
    RecordStore openStore = null;
    try {
      try {
        openStore = RecordStore.openStore("serverconfig", false);
      } catch (RecordStoreException2 recordStoreException) {
        return false;
      }
      final int recordCount = openStore.getRecordCount();
      String ggi = null;
      String version = null;
      for (int i = 1; i <= recordCount; ++i) {
        final String record = new String(openStore.getRecord(i));
        final String key = getField(record, 0, '|');
        final String field = getField(record, 1, '|');
        new StringBuffer().append(record).append(key).append(field).toString();
        if (key.compareTo("GameVer") == 0) {
          version = new String(field);
          if (version.compareTo(gameVersion) != 0) {
            return false;
          }
        }
        else if (key.compareTo("GGI") == 0) {
          ggi = new String(field);
          if (ggi.compareTo(ggiId) != 0) {
            return false;
          }
        }
        else if (key.compareTo("Date") == 0) {
          final int int1 = Integer.parseInt(getField(field, 0, '-'));
          final int int2 = Integer.parseInt(getField(field, 1, '-'));
          // Approximate current year and day of year
          final long n = System.currentTimeMillis() / 1000L;
          // Years are counted as 365 days (31536000 s) and days as 86400 s, with no leap days.
          // isReady writes its Date record with the same formula, so the two agree.
          final int n2 = 1970 + (int) (n / 31536000L);
          final int n3 = (int) (n / 86400L) - (n2 - 1970) * 365;
          // Stale once the saved year is behind, or once more than pollStep days have passed
          // within the same year.
          if (int1 < n2 || (int1 == n2 && n3 > int2 + Config.pollStep)) {
            return false;
          }
        }
        else if (key.compareTo("ETSAPI") == 0) {
          etsApi = new String(field);
        }
      }
      // A missing Date record does not fail the check; a missing GameVer, GGI or ETSAPI record
      // does.
      if (etsApi == null || version == null || ggi == null) {
        return false;
      }
      if (Config.DEBUG) {
        new StringBuffer().append("m_sETSAPI: ").append(etsApi).toString();
        new StringBuffer().append("gameVersion: ").append(version).toString();
        new StringBuffer().append("ggi: ").append(ggi).toString();
      }
      return true;
    } catch (Exception ex2) {
      if (Config.DEBUG) {
        new StringBuffer().append("LoadServerConfig. Exception ").append(ex2).toString();
      }
      return false;
    } finally {
      if (openStore != null) {
        try {
          openStore.closeStore();
        } catch (Exception ex3) {
          if (Config.DEBUG) {
            new StringBuffer().append("LoadServerConfig. Exception ").append(ex3).toString();
          }
          return false;
        }
      }
    }
  }

  /**
   * Gives true once ETSAPI is known. It waits until the request has stopped and holds a response.
   * It then keeps the value after any "ETSAPI" key, replaces the store with fresh records and sets
   * state to 0, so each reply is handled only once.
   */
  public final boolean isReady() {
    // Polled after getResult; state 1 means a config request is outstanding.
    switch (state) {
      case 1: {
        if (!configRequest.isInProgress() && configRequest.response != null) {
          String key;
          // Keys sit at even field indexes and their values at the next odd one; the scan ends
          // when getField gives null for a key. For "ETSAPI|x", field 0 matches and field 1 is
          // "x".
          for (int n2 = 0; (key = getField(configRequest.response, n2, '|')) != null; n2 += 2) {
            if (key.equals("ETSAPI")) {
              etsApi = getField(configRequest.response, n2 + 1, '|');
            }
          }
          RecordStore openStore = null;
          try {
            try {
              // The old store is deleted first so that its old records do not stay alongside the
              // new ones; the exception thrown when there is no store is ignored.
              RecordStore.deleteStore("serverconfig");
            } catch (RecordStoreException2 recordStoreException) {
            }
            openStore = RecordStore.openStore("serverconfig", true);
            String s = new StringBuffer().append("GameVer|").append(gameVersion).toString();
            openStore.addRecord(s.getBytes(), 0, s.length());
            s = new StringBuffer().append("GGI|").append(ggiId).toString();
            openStore.addRecord(s.getBytes(), 0, s.length());
            // Uses the same 365-day year and day count as loadServerConfig, stored as
            // "Date|year-day".
            final long n3 = System.currentTimeMillis() / 1000L;
            final int n4 = 1970 + (int) (n3 / 31536000L);
            final int n5 = (int) (n3 / 86400L) - (n4 - 1970) * 365;
            s = new StringBuffer().append("Date|").append(n4).append("-").append(n5).toString();
            openStore.addRecord(s.getBytes(), 0, s.length());
            // When the reply has no ETSAPI, no such record is written, so later loads of this
            // store fail.
            if (etsApi != null) {
              s = new StringBuffer().append("ETSAPI|").append(etsApi).toString();
              openStore.addRecord(s.getBytes(), 0, s.length());
            }
          } catch (Exception ex) {
            if (Config.DEBUG) {
              new StringBuffer().append("SaveServerConfig: Exception ").append(ex).toString();
            }
          } finally {
            if (openStore != null) {
              try {
                openStore.closeStore();
              } catch (Exception ex2) {
                if (Config.DEBUG) {
                  new StringBuffer().append("SaveServerConfig: Exception ").append(ex2).toString();
                }
              }
            }
          }
          // Reached once the response is handled, whether or not saving succeeded.
          state = 0;
        }
        break;
      }
      default:
        break;
    }
    return etsApi != null;
  }

  /**
   * Checks memory, then the stored config, then sends a network request. Returns "0" while the
   * request is pending, so callers must poll isReady.
   */
  public final String getResult() {
    if (etsApi != null) {
      return etsApi;
    }
    if (loadServerConfig()) {
      return etsApi;
    }
    state = 1;
    // This is the plain query text; it is encoded below and sent as the value of b, after "?b=".
    final String str = new StringBuffer().append("f|1|i|").append(ggiId).append("|v|").append(gameVersion).append("|").toString();
    String s = Config.serverConfigUrl;
    if (s != null && str != null) {
      if (str != null) {
        s = new StringBuffer().append("?").append("b").append("=").toString();
        // Pack the query bytes into 6-bit groups mapped to a URL-safe alphabet
        final byte[] bytes = str.getBytes();
        // One output byte for each 6 bits, plus one or two spare: 3 query bytes are 24 bits,
        // giving 4 chars in a 5-byte array. Only the first n2 bytes are used.
        final byte[] array = new byte[(str.length() << 3) / 6 + (((str.length() << 3) % 6 == 0) ? 1 : 2)];
        for (int i = 0; i < array.length; ++i) {
          array[i] = 0;
        }
        // n is how many bits of bytes[index] are still unread, and bits go out lowest first. For
        // three bytes the groups are: the low 6 of byte 0; its top 2 with the low 4 of byte 1; its
        // top 4 with the low 2 of byte 2; and the top 6 of byte 2.
        int n = 8;
        int index = 0;
        int n2 = 0;
        while (index < str.length()) {
          int n3 = (bytes[index] & 255) >> 8 - n;
          // Fewer than 6 bits remain, so the next byte fills the rest; at the last byte the group
          // is padded with zero bits.
          if (n < 6) {
            if (++index < str.length()) {
              n3 |= bytes[index] << n;
              n += 2;
            }
          }
          else if ((n -= 6) == 0) {
            n = 8;
            ++index;
          }
          byte b;
          // Values 0–25 become 'a'–'z', 26–51 'A'–'Z', 52–61 '0'–'9', 62 '_' and 63 '-'.
          if ((n3 &= 63) < 26) {
            b = (byte) (n3 + 97);
          }
          else if (n3 < 52) {
            b = (byte) (n3 + 71 - 32);
          }
          else if (n3 < 62) {
            b = (byte) (n3 - 4);
          }
          else if (n3 == 62) {
            b = 95;
          }
          else {
            b = 45;
          }
          array[n2++] = b;
        }
        final String s2 = new String(array, 0, n2);
        if (s2 != null) {
          s = new StringBuffer().append(s).append(s2).toString();
        }
      }
      if (configRequest == null) {
        configRequest = new HttpTask();
      }
      new StringBuffer().append("AAAAAAAAAAAAAAAAAAAAAAAAAA ").append(Config.serverConfigUrl).append("").append(s).toString();
      // Starts the request that isReady polls, with the encoded query as the second argument.
      configRequest.startGet(Config.serverConfigUrl, s);
    }
    // Also returned when Config.serverConfigUrl is null and nothing is sent.
    return "0";
  }
}
