package app.net.connection;

/**
 * A connection with both an input and an output stream.
 */
public interface StreamConnection extends DataInputConnection, DataOutputConnection {

}
