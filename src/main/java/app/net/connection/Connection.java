/*
 * The base contract: a single close, which may fail with IOException.
 */
package app.net.connection;

import java.io.IOException;

/**
 * What Connector.openConnection hands out: anything that can be closed.
 */
public interface Connection {

	void close() throws IOException;

}
