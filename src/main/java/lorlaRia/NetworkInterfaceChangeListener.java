/*
 * Callback invoked when the set or up state of network interfaces changes.
 */
package lorlaRia;

public interface NetworkInterfaceChangeListener {
    void networkChange();
}
