/*
 * Connection whose incoming bytes can be read as a raw InputStream or wrapped for typed reads.
 */
package app.net.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface DataInputConnection extends Connection {

	DataInputStream openDataInput() throws IOException;

	InputStream openInputStream() throws IOException;

}
