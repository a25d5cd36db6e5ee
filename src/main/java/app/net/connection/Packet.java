package app.net.connection;

/**
 * A datagram that PacketConnection sends and receives; no member of it is called.
 */
public interface Packet {

}
