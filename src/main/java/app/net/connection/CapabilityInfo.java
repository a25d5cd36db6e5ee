/*
 * Stream connection that also reports integer capabilities, read by index up to a count.
 */
package app.net.connection;

public interface CapabilityInfo extends StreamConnection {

	int getCapability(int index);

	int getCapabilityCount();

}
