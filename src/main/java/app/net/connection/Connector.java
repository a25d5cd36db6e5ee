/*
 * Picks a Connection implementation from the form of the URL: one exact sensor URL, SMS URLs, and
 * http, https and socket URLs, each network type built in read-write mode. A URL that matches none
 * of the branches yields null, and a null URL throws NullPointerException at the first startsWith.
 */
package app.net.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import messaging.mime.ConnectionFactory;
import motion.sensor.MotionSensorService;

public class Connector {
	
	/**
	 * Bit flags: MODE_READ_WRITE is MODE_READ | MODE_WRITE (1 | 2 = 3), and the connection
	 * constructors test them with &.
	 */
	public static final int MODE_READ = 1; 
	public static final int MODE_WRITE = 2;
	public static final int MODE_READ_WRITE = 3; 
	
	public static Connection openConnection(String url) throws IOException {
		Connection conn = null;
		if("android://sensorinfo_JSR256_acceleration".equals(url))
		{
			conn = MotionSensorService.getInstance();
		}
		else if(url.startsWith("sms:") || url.startsWith("sms:".toUpperCase()))
		{
			conn = new ConnectionFactory(url);
		} else if(url.startsWith("http://")){			
			conn  = new HttpConnection2(url,Connector.MODE_READ_WRITE);			
		}else if(url.startsWith("https://")){			
			conn = new HttpsConnection(url,Connector.MODE_READ_WRITE);
		}else if(url.startsWith("socket://")){
			conn = new SocketConnectionImpl(url,Connector.MODE_READ_WRITE);
		}
		return conn;
	}

	public static Connection openWithMode(String aURL, int aType) {
		return null;
	}

	public static DataOutputStream openDataOutput(String aURL) {
		return null;
	}

	public static InputStream openInputStream(String aURL) {
		return null;
	}

	public static OutputStream openOutputStream(String aURL) {
		return null;
	}

	public static DataInputStream openDataInput(String aURL) {
		return null;
	}

	public static Connection createConnection(java.lang.String url, int mode, boolean timeouts) {
		return null;
	}

}
