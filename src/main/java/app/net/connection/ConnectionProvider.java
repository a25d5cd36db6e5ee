/*
 * Connection that can hand out a StreamConnection on request through openStream.
 */
package app.net.connection;

public interface ConnectionProvider extends Connection {

	StreamConnection openStream();

}
