/*
 * Adapts a javax.net.ssl HttpsURLConnection to the SecureHttpConnection interface, passing each
 * getter through to the URLConnection or its URL. Input follows the READ bit of the mode, output
 * is enabled only on request, and request method and properties must be set before anything
 * connects: header, response and stream methods connect implicitly, and so does getSecurityInfo,
 * which reads the negotiated cipher suite and server certificate after the handshake. When the URL
 * does not yield an HTTPS connection, the HTTPS-only methods return fixed values (port 0, GET,
 * 200, OK) and the security info is null.
 */
package app.net.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

import app.certificate.CertificateInfo;
import app.certificate.X509CertificateInfo;

public class HttpsConnection implements SecureHttpConnection {
	URLConnection connection;
	/**
	 * Same object as connection for an https URL, null otherwise; every HTTPS-only method checks
	 * it before use.
	 */
	HttpsURLConnection httpsConnection;
	/**
	 * Initialized false and never assigned in this class, so the if (debugEnabled) blocks below do
	 * not run.
	 */
	boolean debugEnabled = false;

	public HttpsConnection(String url, int mode) throws IOException {
		URL location = new URL(url);
		connection = location.openConnection();
		// Unlike HttpConnection2 no method is set here; HttpsURLConnection already defaults to
		// GET.
		if (connection instanceof HttpsURLConnection) {
			httpsConnection = (HttpsURLConnection) connection;
		}
		// Must be set before connecting. Output is turned on only when openOutputStream is called,
		// because a connection with output sends a GET as POST.
		connection.setDoInput((mode & Connector.MODE_READ) != 0);
		if (debugEnabled) {

			if (httpsConnection != null)
			{
				
			}
			else
			{

			}
		}
	}

	@Override
	public void close() {
		if (httpsConnection != null) {
			if (debugEnabled) {
				
			}
			// Only an HTTPS connection is disconnected; otherwise close does nothing.
			httpsConnection.disconnect();
		}
	}

	@Override
	public long getDate() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getDate()::" + connection.getDate();
			
		}
		return connection.getDate();
	}

	@Override
	public String getEncoding() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getEncoding:::" + connection.getContentEncoding();
			
		}
		return connection.getContentEncoding();
	}

	@Override
	public long getExpiration() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getExpiration::" + connection.getExpiration();
			
		}
		return connection.getExpiration();
	}

	@Override
	public String getFile() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getFile:::" + connection.getURL().getFile();
			
		}
		return connection.getURL().getFile();
	}

	@Override
	public String getHeaderField(int index) {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getHeaderField"+ connection.getHeaderField(index);
			
		}
		return connection.getHeaderField(index);
	}

	@Override
	public String getHeaderField(String name) {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getHeaderField:::" + connection.getHeaderField(name);
			
		}
		return connection.getHeaderField(name);
	}

	@Override
	public long getHeaderFieldDate(String name, long defVal) {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getHeaderFieldDate::"+ connection.getHeaderFieldDate(name, defVal);
			
		}
		return connection.getHeaderFieldDate(name, defVal);
	}

	@Override
	public int getHeaderFieldInt(String name, int defVal) {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getHeaderFieldInt:::" + connection.getHeaderFieldInt(name, defVal);
			
		}
		return connection.getHeaderFieldInt(name, defVal);
	}

	@Override
	public String getHeaderFieldKey(int index) {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getHeaderFieldKey:::" + connection.getHeaderFieldKey(index);
			
		}
		return connection.getHeaderFieldKey(index);
	}

	@Override
	public String getHost() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getHost::::" + connection.getURL().getHost();
			
		}
		return connection.getURL().getHost();
	}

	@Override
	public long getLastModified() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getLastModified::" + connection.getLastModified();
			
		}
		return connection.getLastModified();
	}

	@Override
	public long getLength() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getLength::::"+ connection.getContentLength();
			
		}
		// The int content length is widened to long; -1 means the response gave no length.
		return connection.getContentLength();
	}

	@Override
	public int getPort() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getPort::::" + (httpsConnection != null ? httpsConnection.getURL().getPort() : 0);
			
		}
		return httpsConnection != null ? (httpsConnection.getURL().getPort() != -1 ? httpsConnection.getURL().getPort() : httpsConnection.getURL().getDefaultPort()) : 0;
	}

	@Override
	public String getProtocol() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getProtocol::::" + connection.getURL().getProtocol();
			
		}
		return connection.getURL().getProtocol();
	}

	@Override
	public String getQuery() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getQuery:::" + connection.getURL().getQuery();
			
		}
		return connection.getURL().getQuery();
	}

	@Override
	public String getRef() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getRef::" +connection.getURL().getRef();
			
		}
		return connection.getURL().getRef();
	}

	@Override
	public String getRequestMethod() {
		if (debugEnabled) {
			
			String msg = "HttpsConnectionIml.getRequestMethod:::"+ (httpsConnection != null ? httpsConnection.getRequestMethod() : "GET");
			
		}
		return httpsConnection != null ? httpsConnection.getRequestMethod()
				: "GET";
	}

	@Override
	public String getRequestProperty(String key) {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getRequestProperty:::" + connection.getRequestProperty(key);
			
		}
		return connection.getRequestProperty(key);
	}

	@Override
	public int getResponseCode() throws IOException {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getResponseCode::::" + (httpsConnection != null ? httpsConnection.getResponseCode() : 200);
			
		}
		// Connects and sends the request if that has not happened yet; a non-HTTPS connection
		// reports 200 without any request.
		return httpsConnection != null ? httpsConnection.getResponseCode() : 200;
	}

	@Override
	public String getResponseMessage() throws IOException {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getResponseMessage:::"+ httpsConnection != null ? httpsConnection.getResponseMessage() : "OK";
			
		}
		return httpsConnection != null ? httpsConnection.getResponseMessage()
				: "OK";
	}

	@Override
	public String getType() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getType" + connection.getContentType();
			
		}
		return connection.getContentType();
	}

	@Override
	public String getURL() {
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.getURL::" + connection.getURL().toString();
			
		}
		return connection.getURL().toString();
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		if (httpsConnection != null) {
			if (debugEnabled) {
				String msg = "HttpsConnectionIml.setRequestMethod:::" + method;
				
			}
			// Throws ProtocolException after connecting or for an unknown method, so call it
			// before any getter that connects.
			httpsConnection.setRequestMethod(method);
		}
	}

	@Override
	public void setRequestProperty(String key, String value) {
		
		if (debugEnabled) {
			String msg = "HttpsConnectionIml.setRequestProperty::::" + key + ":::"+ value;
			
		}
		// Throws IllegalStateException once connected, which includes after getSecurityInfo.
		connection.setRequestProperty(key, value);
	}

	@Override
	public DataInputStream openDataInput() throws IOException {
		if (debugEnabled) {
			
		}
		return new DataInputStream(openInputStream());
	}

	@Override
	public InputStream openInputStream() throws IOException {
		if (debugEnabled) {
			
		}
		// Connects if needed; an HTTP error status makes getInputStream throw IOException.
		return connection.getInputStream();
	}

	@Override
	public DataOutputStream openDataOutput() throws IOException {
		if (debugEnabled) {
			
		}
		// Goes through openOutputStream, so it carries the same rule about calling before
		// connecting.
		return new DataOutputStream(openOutputStream());
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		if (debugEnabled) {
			
		}
		// Turns output on here; after connecting, URLConnection throws IllegalStateException.
		connection.setDoOutput(true);
		return connection.getOutputStream();
	}

	@Override
	public SecurityInfo getSecurityInfo() {
		if (debugEnabled) {
			
		}
		// Connects if needed; the cipher suite and the server's certificate come from the
		// handshake. Null when the URL did not yield an HTTPS connection.
		if (httpsConnection == null) {
			return null;
		}
		try {
			// After this the connection is open, so setRequestMethod, setRequestProperty and
			// openOutputStream can no longer change the request; configure first, then ask for
			// security info.
			httpsConnection.connect();
			final String cipherSuite = httpsConnection.getCipherSuite();
			// Index 0 of getServerCertificates is the server's own certificate, followed by its
			// chain; the cast assumes an X.509 certificate.
			final CertificateInfo certificate = new X509CertificateInfo(
					(X509Certificate) httpsConnection.getServerCertificates()[0]);
			// The cipher suite and certificate are captured once, so the returned object keeps
			// answering after the connection is closed.
			return new SecurityInfo() {
				public String getCipherSuite() {
					return cipherSuite;
				}

				public CertificateInfo getServerCertificate() {
					return certificate;
				}

				// Issuer and subject come from the wrapped certificate, not from another call on
				// the connection.
				public String getIssuerName() {
					return certificate.getIssuer();
				}

				public String getSubjectName() {
					return certificate.getSubject();
				}
			};
		} catch (IOException e) {
			// A connect or handshake failure, including SSLPeerUnverifiedException, also ends
			// here, so null cannot be told apart from a non-HTTPS URL.
			return null;
		}
	}

}
