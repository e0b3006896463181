/*
 * Lazily created singleton that collects the MAC addresses of network interfaces that are up and
 * are not loopback. Each query clears and refills one shared set, so a caller holding an earlier
 * result sees it change on the next call.
 */
package lorlaRia;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class MACAddressFinder {

    private static MACAddressFinder instance = null;

    protected MACAddressFinder() {
    }

    public static MACAddressFinder getInstance() {

        if (instance == null) {
            instance = new MACAddressFinder();
        }
        return instance;
    }

	final static Logger logger = Logger.getLogger(MACAddressFinder.class);

	private final Set<String> macAddresses = new HashSet<>();

	/**
	 * Returns a Set<String> of MAC addresses that correspond to all the network interfaces on this computer.
	 */
	public Set<String> getThisComputersMACAddresses() {
		updateMacAddresses();

        // Returns the same set object that every later call clears and refills.
        return  macAddresses;
	}

	public void updateMacAddresses() {
        // Cleared first, so an exception partway through leaves only the addresses found before
        // it.
        macAddresses.clear();
        try {

			try {
				InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				logger.error("Hostname can not be resolved", e);
			}
			NetworkInterface network;
			Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
			byte[] mac;
            String macAddressString;

			while (networks.hasMoreElements()) {

				network = networks.nextElement();
				mac = network.getHardwareAddress();
				if (!network.isLoopback() && network.isUp() && mac != null) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < mac.length; i++) {
						// Bytes become upper-case hex pairs joined by dashes: bytes 0x0A, 0xB1,
						// 0x02 give "0A-B1-02". The Byte argument is formatted unsigned, so no
						// "FF" sign padding appears.
						sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
					}

                    macAddressString = sb.toString();

					// Check for valid mac address
					if (macAddressString.length() > 0 && !macAddressString.contains("00-00-00-00")) {
						macAddresses.add(macAddressString);
					}
				}
			}
        } catch (Exception e) {
            logger.error("Error getting mac address", e);
        }
    }


}
