/*
 * Declares an IOException subtype for message errors.
 */
package messaging.mime;

import java.io.IOException;

public class MessageException extends IOException {

	public MessageException(String paramString) {
	}

}
