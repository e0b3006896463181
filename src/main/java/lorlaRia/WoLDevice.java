/*
 * Holds one device's MAC address, broadcast address and port as final fields set by the
 * constructor.
 */
package lorlaRia;

public class WoLDevice {
	final String MAC;
	final String broadcastAddr;
	final Integer port;

	public WoLDevice(String MAC, String broadcastAddr, Integer port) {
		this.MAC = MAC;
		this.broadcastAddr = broadcastAddr;
		this.port = port;
	}
}
