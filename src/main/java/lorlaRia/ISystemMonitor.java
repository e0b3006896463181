package lorlaRia;

/**
 * Gives the current computer state and notifies registered listeners of power events.
 */
public interface ISystemMonitor {

    ComputerState getComputerState ();

    void addPowerStateListener (PowerStateChangeListener powerStateChangeListener);

    /**
     * Release anything that needs finalising.
     */
    void onTerminate ();

}
