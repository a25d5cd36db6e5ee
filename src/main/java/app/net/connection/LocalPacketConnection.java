/*
 * Packet connection that also reports a local port and local address.
 */
package app.net.connection;

public interface LocalPacketConnection extends PacketConnection {

	int getLocalPort();

	String getLocalAddress();

}
