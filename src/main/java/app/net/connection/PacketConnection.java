/*
 * Connection that exchanges Packet objects: factory methods build packets from a size, a buffer, a
 * length or an address, sendPacket and receivePacket move them, and default and maximum lengths
 * are reported as ints.
 */
package app.net.connection;

public interface PacketConnection extends Connection {

	Packet allocatePacket(int size);

	Packet createPacket(byte[] buffer, int length, String address);

	int getDefaultLength();

	int getMaxLength();

	Packet newPacketForAddress(int size, String address);

	void receivePacket(Packet packet);

	void sendPacket(Packet packet);

	Packet wrapPacket(byte[] buffer, int length);

}
