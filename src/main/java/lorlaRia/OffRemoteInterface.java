/*
 * Remote contract through which one running instance asks another to exit.
 */
package lorlaRia;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface OffRemoteInterface extends Remote {
    void quit() throws RemoteException;
}
