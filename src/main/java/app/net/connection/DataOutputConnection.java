/*
 * Connection whose outgoing bytes can be written as a raw OutputStream or wrapped for typed
 * writes.
 */
package app.net.connection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface DataOutputConnection extends Connection {

	DataOutputStream openDataOutput() throws IOException;

	OutputStream openOutputStream() throws IOException;

}
