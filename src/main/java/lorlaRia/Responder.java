/*
 * Serves one client socket on its own thread using a line-based text protocol. run first checks
 * the stored password. If it is blank, the session starts unlocked; otherwise a line must match
 * the password before any command is accepted. Once unlocked, each line is passed to
 * CommandHandler, and its reply is written back with a trailing newline through sendMessage.
 */
package lorlaRia;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

public class Responder extends Thread {
    final static Logger logger = Logger.getLogger(Responder.class);
    private final Socket socket;
    private final CommandHandler commandHandler;
    private final UserSettings userSettings;
    private DataOutputStream out;

    public Responder(Socket socket, ShutdownScheduler shutdownScheduler, ComputerInfo computerInfo, UserSettings userSettings, IMessageDisplayer messageDisplayer) {
        super("Responder");
        this.socket = socket;
        this.userSettings = userSettings;
        commandHandler = new CommandHandler(shutdownScheduler, computerInfo, userSettings, messageDisplayer);
    }

    public void run() {
        DataInputStream in = null;
        try {
            logger.debug("Connection Made: "+socket.toString());
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            String password = userSettings.getPassword();
            // Because of the trim, a password made only of spaces counts as no password.
            password = password.trim();
            boolean locked = true;
            if (password.length() == 0) {
                logger.debug("No password set for this computer");
                locked = false;
                sendMessage("unlocked");
            }
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank and single-character lines are skipped, so they are neither checked as a
                // password nor run as a command.
                if (line.length() > 1) {
                    logger.debug("Message from client says "+line);
                    if (locked) {
                        // Compares the UTF-8 bytes of the trimmed line against the trimmed
                        // password. A non-matching line leaves the session locked.
                        if (MessageDigest.isEqual(line.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8))) {
                            locked = false;
                            sendMessage("unlocked");
                            logger.debug("Password correct, unlocked");
                        } else {
                            logger.debug("Incorrect password");
                            sendMessage("Password required");
                        }
                        // Password lines are never forwarded as commands, including the one that
                        // unlocks the session.
                        continue;
                    }
                    executePowerCommandMessages(line);
                }
            }
        } catch (IOException ex) {
            logger.error("Socket error",ex);
        } finally {
            try {
                // Closing the socket's input stream also closes the socket itself.
                if (in != null) {
                    logger.debug("Socket closed");
                    in.close();
                }
            } catch (IOException ex){
                logger.error("Error closing socket",ex);
            }
        }
    }
    
    /**
     * Execute messages that change power state
     * @param line Message to interpret
     */
    public void executePowerCommandMessages(String line) {
        String replyCommand = commandHandler.handleCommand(line);
        sendMessage(replyCommand);
    }

    public void sendMessage(String messageToSend) {
        // Encodes with the platform default charset, and write errors are logged rather than
        // rethrown. out is assigned in run, so this works only after run has started.
        messageToSend = messageToSend + "\n";
        byte[] msg = messageToSend.getBytes();
        try {
            out.write(msg);
            out.flush();
            logger.debug("Sending message to client: "+messageToSend);
        } catch (IOException e) {
            logger.error("Error sending message",e);
        }
    }
    
}
