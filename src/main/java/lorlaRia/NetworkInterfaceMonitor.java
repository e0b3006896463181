/*
 * Runs a NetworkInterfaceCheck once a minute on a background Timer and exposes its latest
 * network-up result.
 */
package lorlaRia;

import java.util.Timer;

import org.apache.log4j.Logger;

public class NetworkInterfaceMonitor {
    static final Logger logger = Logger.getLogger(NetworkInterfaceMonitor.class);
    public NetworkInterfaceChangeListener listener;
    private final Timer timer = new Timer();
    private NetworkInterfaceCheck task;
    final long pollingInterval = 60000; //1 minute

    public NetworkInterfaceMonitor(NetworkInterfaceChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Requires startMonitoring() first, since task is null until then. Before the first check
     * runs, it returns false.
     */
    public Boolean getIsNetworkUp() {
        return task.getIsNetworkUp();
    }

    public void startMonitoring() {
        task = new NetworkInterfaceCheck(listener);
        // The first check waits a full minute, because the initial delay equals the period.
        timer.scheduleAtFixedRate(task, pollingInterval, pollingInterval);
    }
}
