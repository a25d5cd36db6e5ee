/*
 * Gets the ETS API string for one GGI and game version, and caches it in the "serverconfig" record
 * store. getEtsApi first tries the value held in memory, then the stored records. If neither has
 * it, getEtsApi starts an HTTP request and returns "0". The caller then polls onRequestDone, which
 * parses the reply, rewrites the store and reports whether the value is now known. The state field
 * links the two calls: 1 means a request is outstanding.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import java.io.InputStream;
import app.recordstore.RecordStore;
import app.recordstore.RecordStoreException2;

public final class ServerConfig
{
  /**
   * Created on the first network request and reused after that; onRequestDone reads its progress
   * and response.
   */
  private HttpPoster httpRequest = null;
  private String gameVersion;
  private String ggiId;
  /**
   * 0 when idle, 1 after getEtsApi has started a request; onRequestDone acts only in state 1 and
   * resets it to 0 once a response is handled.
   */
  private int state;
  private String etsApi;

  public ServerConfig(String ggi, String version)
  {
    this.gameVersion = version;
    this.ggiId = ggi;
  }

  /**
   * The class argument is ignored; lookup goes by name only.
   */
  public static final InputStream openResource(Class clazz, String name)
  {
    return com.solsatra.android.wrapper.AssetLoader.getResourceAsStream(name);
  }

  // Returns the field at the given index of a separator-delimited string, or null if there is none.
  private static String getField(String text, int index, char separator)
  {
    // start and end bracket the wanted field, and once index > 0, start rests on the preceding
    // separator. For "GameVer|1.0" with index 1, end moves from 7 to -1, so end becomes the length
    // 11 and start steps past the separator to 8, giving "1.0".
    int start = 0;
    // The search begins at 1, so a separator at position 0 never ends the first field.
    int end = text.indexOf(separator, 1);
    for (int remaining = index; remaining > 0; remaining--)
    {
      if (start == -1)
        return null;
      int next = text.indexOf(separator, end + 1);
      start = end;
      end = next;
    }
    if (start == -1)
      return null;
    if (end == -1)
      end = text.length();
    if (index > 0)
      start += 1;
    if (start == end)
      return "";
    if (start > end)
      return null;
    try
    {
      char[] chars = new char[end - start];
      text.getChars(start, end, chars, 0);
      return new String(chars);
    }
    catch (IndexOutOfBoundsException e)
    {
    }
    return null;
  }

  /**
   * Succeeds only if GameVer and GGI both match this instance, the Date is not stale and an ETSAPI
   * record exists; any failure makes getEtsApi fall back to the network.
   */
  private boolean loadServerConfig()
  {
    RecordStore store = null;
    try
    {
      try
      {
        store = RecordStore.openStore("serverconfig", false);
      }
      catch (RecordStoreException2 e)
      {
        return false;
      }
      int count = store.getRecordCount();
      String ggi = null;
      String version = null;
      // Record ids are read as 1..count, in the order onRequestDone writes them.
      for (int n = 1; n <= count; n++)
      {
        String record = new String(store.getRecord(n));
        String key = getField(record, 0, '|');
        String value = getField(record, 1, '|');
        new StringBuffer().append(record).append(key).append(value).toString();
        if (key.compareTo("GameVer") == 0)
        {
          version = new String(value);
          if (version.compareTo(this.gameVersion) != 0)
            return false;
        }
        else if (key.compareTo("GGI") == 0)
        {
          ggi = new String(value);
          if (ggi.compareTo(this.ggiId) != 0)
            return false;
        }
        else if (key.compareTo("Date") == 0)
        {
          // The saved value has the form year-day, as written by onRequestDone.
          int savedYear = Integer.parseInt(getField(value, 0, '-'));
          int savedDay = Integer.parseInt(getField(value, 1, '-'));
          long seconds = System.currentTimeMillis() / 1000L;
          // Approximate year and day of year, ignoring leap years
          int year = (int)(seconds / 31536000L) + 1970;
          int day = (int)(seconds / 86400L) - (year - 1970) * 365;
          // The record has expired if it was saved in an earlier year, or in the same year more
          // than Settings2.maxRetries days ago, so a save from the previous year always expires.
          if ((savedYear < year) || ((savedYear == year) && (day > Settings2.maxRetries + savedDay)))
            return false;
        }
        else if (key.compareTo("ETSAPI") == 0)
        {
          this.etsApi = new String(value);
        }
      }
      // Date is optional here, but the other three keys must all have been seen.
      if ((this.etsApi == null) || (version == null) || (ggi == null))
        return false;
      if (Settings2.DEBUG)
      {
        new StringBuffer().append("m_sETSAPI: ").append(this.etsApi).toString();
        new StringBuffer().append("gameVersion: ").append(version).toString();
        new StringBuffer().append("ggi: ").append(ggi).toString();
      }
      return true;
    }
    catch (Exception e)
    {
      if (Settings2.DEBUG)
        new StringBuffer().append("LoadServerConfig. Exception ").append(e).toString();
      return false;
    }
    finally
    {
      if (store != null)
      {
        try
        {
          store.closeStore();
        }
        catch (Exception e)
        {
          if (Settings2.DEBUG)
            new StringBuffer().append("LoadServerConfig. Exception ").append(e).toString();
          // A return inside finally replaces the try block's result, so a close failure yields
          // false even after a successful read.
          return false;
        }
      }
    }
  }

  public final boolean onRequestDone()
  {
    switch (this.state)
    {
    case 1:
      // Nothing is done until the poster has finished with a response; state stays 1, so later
      // polls check again.
      if ((!this.httpRequest.isInProgress()) && (this.httpRequest.response != null))
      {
        int i = 0;
        while (true)
        {
          // The reply is read as key|value pairs, so keys sit at even indexes; parsing stops at
          // the first missing key.
          String key = getField(this.httpRequest.response, i, '|');
          if (key == null)
            break;
          if (key.equals("ETSAPI"))
            this.etsApi = getField(this.httpRequest.response, i + 1, '|');
          i += 2;
        }
        RecordStore store = null;
        try
        {
          try
          {
            // Deleting the old store first leaves only the fresh records; a missing store is not
            // an error.
            RecordStore.deleteStore("serverconfig");
          }
          catch (RecordStoreException2 e)
          {
          }
          store = RecordStore.openStore("serverconfig", true);
          String record = "GameVer|" + this.gameVersion;
          store.addRecord(record.getBytes(), 0, record.length());
          record = "GGI|" + this.ggiId;
          store.addRecord(record.getBytes(), 0, record.length());
          long seconds = System.currentTimeMillis() / 1000L;
          int year = (int)(seconds / 31536000L) + 1970;
          // Same approximate year/day arithmetic as loadServerConfig, so the saved Date compares
          // consistently there.
          int day = (int)(seconds / 86400L) - (year - 1970) * 365;
          record = "Date|" + year + "-" + day;
          store.addRecord(record.getBytes(), 0, record.length());
          // Without an ETSAPI record, the next loadServerConfig fails and forces another request.
          if (this.etsApi != null)
          {
            record = "ETSAPI|" + this.etsApi;
            store.addRecord(record.getBytes(), 0, record.length());
          }
        }
        catch (Exception e)
        {
          if (Settings2.DEBUG)
            new StringBuffer().append("SaveServerConfig: Exception ").append(e).toString();
        }
        finally
        {
          if (store != null)
          {
            try
            {
              store.closeStore();
            }
            catch (Exception e)
            {
              if (Settings2.DEBUG)
                new StringBuffer().append("SaveServerConfig: Exception ").append(e).toString();
            }
          }
        }
        // Reset even if saving failed, so a reply is handled only once.
        this.state = 0;
      }
      break;
    default:
      break;
    }
    return this.etsApi != null;
  }

  /**
   * While the value is unknown, each call starts a new request and returns "0".
   */
  public final String getEtsApi()
  {
    if (this.etsApi != null)
      return this.etsApi;
    if (loadServerConfig())
      return this.etsApi;
    this.state = 1;
    String str = new StringBuffer().append("f|1|i|").append(this.ggiId).append("|v|").append(this.gameVersion).append("|").toString();
    if (("http://service.example/ope/ServerConfig.php" != null) && (str != null))
    {
      // Packs the request into 6-bit symbols from a URL-safe alphabet
      byte[] source = str.getBytes();
      // The array holds one symbol per 6 bits, rounded up, plus one spare slot. A 4-byte request
      // has 32 bits: 32/6 = 5 remainder 2, so size is 7 while the loop fills 6.
      int size = (str.length() << 3) / 6;
      if ((str.length() << 3) % 6 != 0)
        size += 2;
      else
        size++;
      byte[] encoded = new byte[size];
      for (int j = 0; j < size; j++)
        encoded[j] = 0;
      // bits counts the unread bits left in source[k]; symbols take the low bits first and borrow
      // from the next byte when fewer than 6 remain.
      int bits = 8;
      int k = 0;
      int count = 0;
      while (k < str.length())
      {
        int m = (source[k] & 0xff) >> 8 - bits;
        if (bits < 6)
        {
          k++;
          if (k < str.length())
          {
            m |= source[k] << bits;
            bits += 2;
          }
        }
        else
        {
          bits -= 6;
          if (bits == 0)
          {
            bits = 8;
            k++;
          }
        }
        // Masking keeps the low 6 bits, which also drops the sign bits from shifting a negative
        // byte.
        int n = (byte)(m & 0x3f);
        if (n < 26)
          encoded[count] = (byte)(n + 97);
        else if (n < 52)
          encoded[count] = (byte)(n + 39);
        else if (n < 62)
          encoded[count] = (byte)(n - 4);
        else if (n == 62)
          encoded[count] = 95;
        else
          encoded[count] = 45;
        count++;
      }
      // Only the count symbols actually written are used, so the spare slot is dropped.
      str = new String(encoded, 0, count);
      str = "?b=" + str;
      if (this.httpRequest == null)
        this.httpRequest = new HttpPoster();
      new StringBuffer().append("AAAAAAAAAAAAAAAAAAAAAAAAAA ").append("http://service.example/ope/ServerConfig.php").append("").append(str).toString();
      this.httpRequest.connect("http://service.example/ope/ServerConfig.php", str);
    }
    return "0";
  }
}
