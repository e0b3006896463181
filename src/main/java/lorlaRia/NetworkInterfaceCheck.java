/*
 * Timer task that takes a snapshot of every network interface's name and up state. It records
 * whether any non-loopback interface is up, and calls the listener whenever the name-to-status map
 * differs from the previous run.
 */
package lorlaRia;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.apache.log4j.Logger;

class NetworkInterfaceCheck extends TimerTask {
    static final Logger logger = Logger.getLogger(NetworkInterfaceCheck.class);
    public NetworkInterfaceChangeListener listener;
    private Map<String, Boolean> lastKnownNetworkInterfaceStatuses;
    /**
     * False until run() first completes; after that it holds the outcome of the most recent check.
     */
    private Boolean isNetworkUp = false;

    public Boolean getIsNetworkUp() {
        return isNetworkUp;
    }

    public NetworkInterfaceCheck(NetworkInterfaceChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        logger.info("Checking network interfaces");
        try {
            Map<String, Boolean> networkInterfaceStatuses = new HashMap<>();

            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            boolean isAnInterfaceUpAndNotLoopback = false;

            while (networks.hasMoreElements()) {
                NetworkInterface anInterface = networks.nextElement();
                networkInterfaceStatuses.put(anInterface.getName(), anInterface.isUp());
                if (anInterface.isUp() && !(anInterface.isLoopback())) {
                    isAnInterfaceUpAndNotLoopback = true;
                }
            }
            isNetworkUp = isAnInterfaceUpAndNotLoopback;
            // The stored map is null before the first run, so the first successful check always
            // notifies the listener. Later runs notify only when an interface appears, disappears
            // or changes its up state.
            if (!networkInterfaceStatuses.equals(lastKnownNetworkInterfaceStatuses)) {
                lastKnownNetworkInterfaceStatuses = networkInterfaceStatuses;
                listener.networkChange();
                logger.debug("Network interfaces changed");
            }
        } catch (Exception e) {
            logger.error("Error getting network interfaces", e);
        }
    }
}
