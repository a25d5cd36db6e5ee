package app.net.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketConnectionImpl implements SocketConnection {

	Socket socket;

	public SocketConnectionImpl(String url, int mode) throws IOException {
		int addressS = url.indexOf("://") + 3;
		int portS = url.lastIndexOf(":") + 1;
		String host = url.substring(addressS, portS - 1);
		int port = Integer.parseInt(url.substring(portS));
		socket = new Socket(host, port);
	}

	@Override
	public void setOption(byte option, int value) throws SocketException {
		switch (option) {
		case SocketConnection.OPT_KEEP_ALIVE:
			socket.setKeepAlive(value != 0);
			break;
		case SocketConnection.OPT_RECEIVE_BUFFER:
			socket.setReceiveBufferSize(value);
			break;
		case SocketConnection.OPT_SEND_BUFFER:
			socket.setSendBufferSize(value);
			break;
		case SocketConnection.OPT_SO_LINGER:
			// Linger is on for any nonzero value, which is also the linger time in seconds, and 0
			// turns it off; Socket rejects a negative time.
			socket.setSoLinger(value != 0, value);
			break;
		case SocketConnection.OPT_TCP_NODELAY:
			socket.setTcpNoDelay(value != 0);
			break;
		default:
			// Codes outside 0 to 4 are rejected.
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int getOption(byte option) throws SocketException {
		switch (option) {
		case SocketConnection.OPT_KEEP_ALIVE:
			return socket.getKeepAlive() ? 1 : 0;
		case SocketConnection.OPT_RECEIVE_BUFFER:
			return socket.getReceiveBufferSize();
		case SocketConnection.OPT_SEND_BUFFER:
			return socket.getSendBufferSize();
		case SocketConnection.OPT_SO_LINGER:
			// Socket.getSoLinger returns -1 when linger is off, so setting 0 reads back as -1, not
			// 0.
			return socket.getSoLinger();
		case SocketConnection.OPT_TCP_NODELAY:
			return socket.getTcpNoDelay() ? 1 : 0;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void close() throws IOException {
		// Closing the socket also closes any streams obtained from it.
		socket.close();
	}

	@Override
	public String getAddress() {
		// Returns the remote peer's IP as text, not the host name from the URL.
		return socket.getInetAddress().getHostAddress();
	}

	@Override
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public DataInputStream openDataInput() throws IOException {
		return new DataInputStream(openInputStream());
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public DataOutputStream openDataOutput() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public String getLocalAddress() {
		return socket.getLocalAddress().getHostAddress();
	}

}
