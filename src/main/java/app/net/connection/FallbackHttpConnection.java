/*
 * Wraps an HttpURLConnection for plain GET reads: the constructor prepares it, openInputStream
 * connects and returns the buffered body, and close disconnects. Failures are swallowed, leaving
 * the field null, and openInputStream then returns null instead of throwing; the data and output
 * stream methods always throw IOException.
 */
package app.net.connection;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class FallbackHttpConnection implements StreamConnection {

	HttpURLConnection httpConnection;

	public FallbackHttpConnection(String url) {
		String msg = "url:" + url;
		
		// A non-HTTP URL makes the cast throw ClassCastException, caught below, so httpConnection
		// stays null.
		try {
			URL location = new URL(url);
			httpConnection = (HttpURLConnection) location.openConnection();
			httpConnection.setRequestMethod("GET");
		} catch (UnknownHostException e) {
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	@Override
	public void close() {
		if (httpConnection != null) {
			httpConnection.disconnect();
		}
		// Clearing the field makes later openInputStream calls return null instead of reusing a
		// disconnected connection.
		httpConnection = null;
	}

	@Override
	public DataInputStream openDataInput() throws IOException {
		throw new IOException();
	}

	@Override
	public InputStream openInputStream() {
		try {
			// getInputStream connects and sends the GET; an error status surfaces as an
			// IOException that the catch below turns into a null result.
			InputStream in = new BufferedInputStream(httpConnection.getInputStream());
			String msg = "available=" + in.available();

			return in;
		} catch (UnknownHostException e) {

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}

	@Override
	public DataOutputStream openDataOutput() throws IOException {
		throw new IOException();
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException();
	}

}
