/*
 * RMI object that lets a newer instance stop this process. The constructor exports it on an
 * anonymous port, creates a registry on port 28119 (both accepting only loopback connections) and
 * binds itself as OffRemote. A remote quit() exits the JVM with status 0, which runs the
 * registered shutdown hooks.
 */
package lorlaRia;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;

class OffRemote extends UnicastRemoteObject implements OffRemoteInterface, Serializable {
    static final Logger logger = Logger.getLogger(OffRemote.class);
    private static final RMIServerSocketFactory LOOPBACK_SOCKET_FACTORY =
            port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

    @Override
    public void quit() throws RemoteException {
        logger.debug("Quit command received");
        System.exit(0);
    }

    public OffRemote() throws RemoteException {
        super(0, null, LOOPBACK_SOCKET_FACTORY);
        Registry registry = LocateRegistry.createRegistry(28119, null, LOOPBACK_SOCKET_FACTORY);
        registry.rebind("OffRemote", this);
    }
}
