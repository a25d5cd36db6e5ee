/*
 * Stream-providing connection that also reports a local port and local address.
 */
package app.net.connection;

public interface LocalConnection extends ConnectionProvider {

	int getLocalPort();

	String getLocalAddress();

}
