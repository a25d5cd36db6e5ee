/*
 * Adapts a java.net URLConnection to the HttpConnection interface, mostly by passing each call
 * straight through to the connection or its URL. The constructor creates but does not connect the
 * URLConnection; header, date, length, response and input methods connect implicitly, so request
 * method, request properties and openOutputStream have to come before them. For a URL whose
 * connection is not an HttpURLConnection, the HTTP-only methods answer with fixed values: port 0,
 * method GET, code 200 and message OK.
 */
package app.net.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnection2 implements HttpConnection {
	/**
	 * Both fields refer to the same object for an HTTP URL; httpConnection is null otherwise, and
	 * each HTTP-only method checks it.
	 */
	URLConnection connection;
	HttpURLConnection httpConnection;

	public HttpConnection2(String url, int mode) throws IOException {
		URL location = new URL(url);
		connection = location.openConnection();
		// The cast is guarded, so a URL from another protocol handler still builds a working
		// object.
		if (connection instanceof HttpURLConnection) {
			httpConnection = (HttpURLConnection) connection;
			httpConnection.setRequestMethod("GET");
		}
		// Must be set before connecting. Output is turned on only when openOutputStream is called,
		// because a connection with output sends a GET as POST.
		connection.setDoInput((mode & Connector.MODE_READ) != 0);
	}

	@Override
	public void close() {
		// For a non-HTTP connection close does nothing.
		if (httpConnection != null) {
			httpConnection.disconnect();
		}
	}

	@Override
	public long getDate() {
		return connection.getDate();
	}

	@Override
	public String getEncoding() {
		return connection.getContentEncoding();
	}

	@Override
	public long getExpiration() {
		return connection.getExpiration();
	}

	@Override
	public String getFile() {
		return connection.getURL().getFile();
	}

	@Override
	public String getHeaderField(int index) {
		return connection.getHeaderField(index);
	}

	@Override
	public String getHeaderField(String name) {
		return connection.getHeaderField(name);
	}

	@Override
	public long getHeaderFieldDate(String name, long defVal) {
		return connection.getHeaderFieldDate(name, defVal);
	}

	@Override
	public int getHeaderFieldInt(String name, int defVal) {
		return connection.getHeaderFieldInt(name, defVal);
	}

	@Override
	public String getHeaderFieldKey(int index) {
		return connection.getHeaderFieldKey(index);
	}

	@Override
	public String getHost() {
		return connection.getURL().getHost();
	}

	@Override
	public long getLastModified() {
		return connection.getLastModified();
	}

	@Override
	public long getLength() {
		// getContentLength is an int widened to long and is -1 when the response states no length.
		return connection.getContentLength();
	}

	@Override
	public int getPort() {
		return httpConnection != null ? (httpConnection.getURL().getPort() != -1 ? httpConnection.getURL().getPort() : httpConnection.getURL().getDefaultPort()) : 0;
	}

	@Override
	public String getProtocol() {
		return connection.getURL().getProtocol();
	}

	@Override
	public String getQuery() {
		return connection.getURL().getQuery();
	}

	@Override
	public String getRef() {
		return connection.getURL().getRef();
	}

	@Override
	public String getRequestMethod() {
		return httpConnection != null ? httpConnection.getRequestMethod()
				: "GET";
	}

	@Override
	public String getRequestProperty(String key) {
		return connection.getRequestProperty(key);
	}

	@Override
	public int getResponseCode() throws IOException {
		return httpConnection != null ? httpConnection.getResponseCode() : 200;
	}

	@Override
	public String getResponseMessage() throws IOException {
		return httpConnection != null ? httpConnection.getResponseMessage()
				: "OK";
	}

	@Override
	public String getType() {
		return connection.getContentType();
	}

	@Override
	public String getURL() {
		return connection.getURL().toString();
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		if (httpConnection != null) {
			httpConnection.setRequestMethod(method);
		}
	}

	@Override
	public void setRequestProperty(String key, String value) {
		// Throws IllegalStateException once the connection has connected.
		connection.setRequestProperty(key, value);
	}

	@Override
	public DataInputStream openDataInput() throws IOException {
		// Goes through openInputStream, so it connects and can throw the same IOException, for
		// example on an HTTP error status.
		return new DataInputStream(openInputStream());
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return connection.getInputStream();
	}

	@Override
	public DataOutputStream openDataOutput() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		// This must run before anything connects; afterwards setDoOutput throws
		// IllegalStateException.
		connection.setDoOutput(true);
		return connection.getOutputStream();
	}

}
