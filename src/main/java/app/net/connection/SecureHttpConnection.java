/*
 * HTTP connection that adds SecurityInfo and a port query; HttpsConnection implements it.
 */
package app.net.connection;

public interface SecureHttpConnection extends HttpConnection {

	SecurityInfo getSecurityInfo();

	int getPort();

}
