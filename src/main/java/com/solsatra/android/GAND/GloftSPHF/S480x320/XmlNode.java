/*
 * A tree node with child nodes, string attributes and text, built up through addChild and
 * setAttribute. Static helpers also write and read big-endian 32-bit ints in byte arrays, join two
 * byte arrays and decode bytes to a string. writeInt and readInt use the same byte order, so a
 * value written at an offset reads back unchanged from that offset.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import com.solsatra.android.startup.DeviceIdProvider;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlNode
{
	public Vector children;
	public Hashtable attributes;
	public String text;

	/**
	 * This constructor leaves children and attributes null, so addChild and the attribute methods
	 * need an instance built with the int constructor.
	 */
	public XmlNode()
	{
	}

	/**
	 * Fields are first cleared and then given empty containers, so text stays null while children
	 * and attributes are ready for use.
	 */
	public XmlNode(int paramInt)
	{
		this.text = null;
		this.children = null;
		this.attributes = null;
		this.children = new Vector();
		this.attributes = new Hashtable();
	}

	public static void logDebug(String paramString)
	{
		Date localDate = new Date(System.currentTimeMillis());
		String str = localDate.toString() + ":||" + paramString;
		if (Config.DEBUG) {
		}
	}

	public static final InputStream openResource(Class klass, String path)
	{
		return DeviceIdProvider.getResourceAsStream(path);
	}

    /**
     * Writes the value into offset to offset+3, most significant byte first, so 258 gives 00 00 01
     * 02. The array needs four bytes from offset or an ArrayIndexOutOfBoundsException follows.
     */
    public static void writeInt(int paramInt, byte[] paramArrayOfByte, int paramInt1)
    {
    	paramArrayOfByte[paramInt1] = (byte)(0xFF & paramInt >> 24);
        paramArrayOfByte[paramInt1 + 1] = (byte)(0xFF & paramInt >> 16);
        paramArrayOfByte[paramInt1 + 2] = (byte)(0xFF & paramInt >> 8);
        paramArrayOfByte[paramInt1 + 3] = (byte)(paramInt & 0xFF);
    }

    /**
     * The result has both lengths added together, with the first array's bytes first. Either array
     * may be empty.
     */
    public static byte[] concat(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
    {
	    byte[] returnByteArray = new byte[paramArrayOfByte1.length + paramArrayOfByte2.length];
	    System.arraycopy(paramArrayOfByte1, 0, returnByteArray, 0, paramArrayOfByte1.length);
	    System.arraycopy(paramArrayOfByte2, 0, returnByteArray, paramArrayOfByte1.length, paramArrayOfByte2.length);
	    return returnByteArray;
    }

    /**
     * Reads four bytes big-endian from offset to offset+3. Masking with 0xFF stops sign extension,
     * so bytes 00 00 01 02 give 258.
     */
    public static int readInt(byte[] paramArrayOfByte, int paramInt)
    {
    	return (0xFF & paramArrayOfByte[paramInt]) << 24 | (0xFF & paramArrayOfByte[(paramInt + 1)]) << 16 | (0xFF & paramArrayOfByte[(paramInt + 2)]) << 8 | 0xFF & paramArrayOfByte[(paramInt + 3)];
    }

    /**
     * Decodes length bytes from offset with the platform default charset.
     */
    public static String bytesToString(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    {
    	return new String(paramArrayOfByte, paramInt1, paramInt2);
    }

    public void addChild(XmlNode paramXmlNode)
    {
    	// Children keep the order they were added in, and the same node may be added more than
    	// once.
    	children.addElement(paramXmlNode);
    }

    public String getAttribute(String paramString)
    {
    	// Returns null for a name that was never set.
    	return (String)attributes.get(paramString);
    }

    /**
     * Names come back in Hashtable enumeration order, not insertion order. With no attributes the
     * array is empty.
     */
    public String[] getAttributeNames()
    {
	    // The array is sized from the attribute count before enumerating, so every slot gets
	    // filled.
	    String[] localObject = new String[attributes.size()];
	    int i = 0;
	    Enumeration localEnumeration = attributes.keys();
	    while (localEnumeration.hasMoreElements())
	    {
	    	String str = (String)localEnumeration.nextElement();
	    	localObject[i] = str;
	    	i++;
	    }
	    return localObject;
    }

    public void setAttribute(String paramString1, String paramString2)
    {
    	// Replaces any earlier value under the same name, and Hashtable rejects a null name or
    	// value with a NullPointerException.
    	attributes.put(paramString1, paramString2);
    }
}
