/*
 * Contract for advertising the service on the local network.
 */
package lorlaRia;

public interface IServiceAnnouncer {

    void registerService ();

    void unregisterService ();

    boolean isRegistered();

}
