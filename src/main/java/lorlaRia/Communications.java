/*
 * Listens on a fixed port and runs a named thread that accepts connections, giving each socket to
 * a new Responder thread along with the shared scheduler, info, settings and displayer. close()
 * ends the loop by closing the socket, then waits for that thread.
 */
package lorlaRia;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * The LAN server that the phones connect to. Starts a Responder for each connection.
 */
public class Communications {
    final static Logger logger = Logger.getLogger(Communications.class);
    static final int port = 1984;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public Communications(ShutdownScheduler shutdownScheduler, ComputerInfo computerInfo, UserSettings userSettings, IMessageDisplayer messageDisplayer) {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            logger.error("Unable to listen on port " + port, e);
            // If binding fails, the constructor returns with both fields null, so close() then
            // does nothing.
            return;
        }
        logger.debug("Listening on port " + port);
        acceptThread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Responder(socket, shutdownScheduler, computerInfo, userSettings, messageDisplayer).start();
                } catch (IOException e) {
                    // Closing the socket from close() makes accept() throw, so that expected case
                    // goes unlogged and the loop condition ends the thread.
                    if (!serverSocket.isClosed()) {
                        logger.error("Error accepting connection", e);
                    }
                }
            }
        }, "Communications");
        acceptThread.start();
    }

    public void close() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
                // the port is let go only when the accept thread has left accept()
                acceptThread.join();
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Error closing server socket", e);
        }
    }
}
