/*
 * Socket connection that also reports SecurityInfo for its session.
 */
package app.net.connection;

public interface SecureConnection extends SocketConnection {

	public SecurityInfo getSecurityInfo();

}
