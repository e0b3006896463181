/*
 * Callbacks for shutdown, suspend and resume, lock and unlock, logon and logoff, and power status
 * changes.
 */
package lorlaRia;

public interface PowerStateChangeListener {
    void onShutdown();
    void onMachineGoingToSuspend();
    void onMachineGoingToResume();
    void onMachineLocked();
    void onMachineUnlocked();
    void onMachineLogon();
    void onMachineLogoff();
    void onPowerStatusChange();
}
