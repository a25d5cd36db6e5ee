package messaging.mime;

import java.io.InputStream;

/**
 * Attachment body, built from a stream or a byte array with the same four strings in every form.
 */
public class MimeBodyPart {

	
	public MimeBodyPart(InputStream paramInputStream, String paramString1,
			String paramString2, String paramString3, String paramString4) {
	}

	
	public MimeBodyPart(byte[] paramArrayOfByte, int paramInt1, int paramInt2,
			String paramString1, String paramString2, String paramString3,
			String paramString4) {
	}

	public MimeBodyPart(byte[] paramArrayOfByte, String paramString1,
			String paramString2, String paramString3, String paramString4) {
	}

	
	public String getEncoding() {
		return null;
	}

	
	public int getLength() {
		return 0;
	}

	
	public byte[] getData() {
		return null;
	}

	
	public InputStream getInputStream() {
		return null;
	}

	public String getContentType() {
		return null;
	}

	public String getContentName() {
		return null;
	}

	public String getContentDescription() {
		return null;
	}

}
