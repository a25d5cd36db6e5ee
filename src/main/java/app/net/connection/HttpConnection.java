/*
 * Extends StreamConnection with the request side (method, request properties, URL parts) and the
 * response side (status code and message, headers by index or name, and dates as long
 * milliseconds). The typed header getters take a caller-supplied default. Reading the response
 * status may throw IOException, and setRequestMethod may refuse a method with ProtocolException.
 */
package app.net.connection;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * An HTTP request and its response, as Connector opens it for an http:// URL.
 */
public interface HttpConnection extends StreamConnection {

	long getDate();

	String getEncoding();

	long getExpiration();

	String getFile();

	String getHeaderField(int index);

	String getHeaderField(String name);

	long getHeaderFieldDate(String name, long defVal);

	int getHeaderFieldInt(String name, int defVal);

	String getHeaderFieldKey(int index);

	String getHost();

	long getLastModified();

	long getLength();

	int getPort();

	String getProtocol();

	String getQuery();

	String getRef();

	String getRequestMethod();

	String getRequestProperty(String key);

	int getResponseCode() throws IOException;

	String getResponseMessage() throws IOException;

	String getType();

	String getURL();

	void setRequestMethod(String method) throws ProtocolException;

	void setRequestProperty(String key, String value);

}
