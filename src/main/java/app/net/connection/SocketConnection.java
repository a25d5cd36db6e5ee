/*
 * Stream connection over a TCP socket, with getters for remote and local addresses and ports, and
 * int-valued options keyed by the OPT_ byte codes below. SocketConnectionImpl reads any nonzero
 * value as on for the boolean options.
 */
package app.net.connection;

import java.net.SocketException;

public interface SocketConnection extends StreamConnection {

	public void setOption(byte option, int value) throws SocketException;

	public int getOption(byte option) throws SocketException;

	public String getAddress();

	public int getLocalPort();

	public int getPort();

	public String getLocalAddress();

	public final static byte OPT_TCP_NODELAY = 0;

	public final static byte OPT_SO_LINGER = 1;

	public final static byte OPT_KEEP_ALIVE = 2;

	public final static byte OPT_RECEIVE_BUFFER = 3;

	public final static byte OPT_SEND_BUFFER = 4;

}
