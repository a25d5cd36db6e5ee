/*
 * Holds a tree node with its text, child nodes in insertion order and a name-to-value attribute
 * table. It also carries static byte helpers: concatenation, big-endian writing and reading of
 * four-byte ints, and string decoding. The helpers share no state with the node fields.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import com.solsatra.android.platform.ResourceLoader;

public final class Node
{
  public String text = null;
  public Vector children = null;
  public Hashtable attributes = null;

  public Node()
  {
    children = new Vector();
    attributes = new Hashtable();
  }

  public static final InputStream getResourceAsStream(Class clazz, String name) {
    return ResourceLoader.getResourceAsStream(name);
  }

  /**
   * Returns null when no entry exists for the name, and throws ClassCastException if a non-String
   * value was stored under it.
   */
  public final String getAttribute(String name) {
    Object obj = attributes.get(name);
    return (String)obj;
  }

  public static void log(String text) {
    String time = new Date(System.currentTimeMillis()).toString();
    time = new StringBuffer().append(time).append(":||").append(text).toString();

    if (BaseTracker.DEBUG);
  }

  public final void addChild(Node node) {
    children.addElement(node);
  }

  /**
   * Returns a new array with arg1's bytes followed by arg2's, so {1,2} and {3} give {1,2,3};
   * neither argument may be null.
   */
  public static byte[] concat(byte[] arg1, byte[] arg2)
  {
  	byte[] concat = new byte[arg1.length + arg2.length];
  	System.arraycopy(arg1, 0, concat, 0, arg1.length);
  	System.arraycopy(arg2, 0, concat, arg1.length, arg2.length);
  	return concat;
  }

  /**
   * Stores n big-endian in b[0..3] whatever b's length, so b needs at least four bytes; 0x01020304
   * gives {1,2,3,4}.
   */
  public static void writeInt(int n, byte[] b ) {
    b[0] = (byte)(n >> 24 & 0xFF);
    b[1] = (byte)(n >> 16 & 0xFF);
    b[2] = (byte)(n >> 8 & 0xFF);
    b[3] = (byte)(n & 0xFF);
    }

  /**
   * Reverses writeInt starting at offset. Masking each byte with 0xFF stops sign extension, so
   * {0xFF,0,0,1} gives 0xFF000001 and not -1.
   */
  public static int readInt(byte[] b, int offset)
  {
    int result = 0;
    result = b[offset] & 0xFF;
    result <<= 8;
    result |= b[(offset + 1)] & 0xFF;
    result <<= 8;
    result |= b[(offset + 2)] & 0xFF;
    result <<= 8;
    result |= b[(offset + 3)] & 0xFF;

    return result;
  }

  /**
   * Decodes with the platform default charset.
   */
  public static String readString(byte[] b, int offset, int length)
  {
    return new String(b, offset, length);
  }
}
