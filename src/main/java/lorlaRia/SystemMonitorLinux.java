/*
 * A Linux system monitor that reports the computer as on until onTerminate is called. onTerminate
 * marks the state as quit and calls onPowerStatusChange on each registered listener, in
 * registration order.
 */
package lorlaRia;

import java.util.ArrayList;
import java.util.List;

public class SystemMonitorLinux implements ISystemMonitor {
    private final List<PowerStateChangeListener> listeners = new ArrayList<PowerStateChangeListener>();
    private ComputerState computerState = ComputerState.ON;

    public ComputerState getComputerState() { return computerState; }

    /**
     * Listeners are never removed, and a listener added twice is notified twice.
     */
    public void addPowerStateListener(PowerStateChangeListener powerStateChangeListener) {
        listeners.add(powerStateChangeListener);
    }

    public void onTerminate() {
        computerState = ComputerState.APP_QUIT;
        for (PowerStateChangeListener listener : listeners) {
            listener.onPowerStatusChange();
        }
    }
}
