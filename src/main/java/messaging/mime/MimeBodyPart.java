/*
 * Holds one body part as a byte array with its content type, name, description and encoding. Each
 * constructor gathers the bytes, by draining a stream, copying a slice of an array or copying a
 * whole array, and hands them to set, which fills every field; the getters then return those
 * fields as stored, and getInputStream opens a fresh stream over the same bytes.
 */
package messaging.mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MimeBodyPart {

	private byte[] data;
	private String contentType;
	private String contentName;
	private String contentDescription;
	private String encoding;

	
	public MimeBodyPart(InputStream paramInputStream, String paramString1,
			String paramString2, String paramString3, String paramString4) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads 4096-byte chunks until read returns 0 or -1; the stream is not closed here, so the
		// caller keeps ownership of it.
		for (int n; (n = paramInputStream.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		set(out.toByteArray(), paramString1, paramString2, paramString3, paramString4);
	}

	
	public MimeBodyPart(byte[] paramArrayOfByte, int paramInt1, int paramInt2,
			String paramString1, String paramString2, String paramString3,
			String paramString4) {
		// Copies paramInt2 bytes starting at offset paramInt1: offset 2 and length 3 of a 10-byte
		// array give bytes 2 to 4. A slice outside the array makes System.arraycopy throw.
		byte[] part = new byte[paramInt2];
		System.arraycopy(paramArrayOfByte, paramInt1, part, 0, paramInt2);
		set(part, paramString1, paramString2, paramString3, paramString4);
	}

	public MimeBodyPart(byte[] paramArrayOfByte, String paramString1,
			String paramString2, String paramString3, String paramString4) {
		// Delegates with offset 0 and the full length, so the given array is copied rather than
		// kept.
		this(paramArrayOfByte, 0, paramArrayOfByte.length, paramString1, paramString2, paramString3,
				paramString4);
	}

	/**
	 * The four strings are the content type, name, description and encoding.
	 */
	private void set(byte[] data, String contentType, String contentName,
			String contentDescription, String encoding) {
		this.data = data;
		this.contentType = contentType;
		this.contentName = contentName;
		this.contentDescription = contentDescription;
		this.encoding = encoding;
	}

	
	public String getEncoding() {
		return encoding;
	}

	
	public int getLength() {
		return data.length;
	}

	
	public byte[] getData() {
		// Returns the internal array itself, so changes made by the caller alter this part.
		return data;
	}

	
	public InputStream getInputStream() {
		// Each call opens a new stream at position 0 over the same bytes.
		return new ByteArrayInputStream(data);
	}

	public String getContentType() {
		return contentType;
	}

	public String getContentName() {
		return contentName;
	}

	public String getContentDescription() {
		return contentDescription;
	}

}
