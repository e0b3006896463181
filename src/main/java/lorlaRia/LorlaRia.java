/*
 * Starts the application. It reads the command-line flags and builds the system monitor and power
 * management for the current platform. It then wires up computer info, the shutdown scheduler and
 * either a tray or a headless message displayer. Next it makes sure only one instance runs, using
 * an RMI registry on loopback port 28119, and publishes this instance's own endpoint. Finally it
 * starts local and online announcement, subscribes both to power-state changes, installs a
 * shutdown hook that tears them down, and opens communications and, unless headless, the JavaFX
 * runtime.
 */
package lorlaRia;

import java.net.URISyntaxException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lorlaRia.res.Localizer;

import org.apache.log4j.Logger;

public class LorlaRia {
    final static String version = "2.15";
    final static LoggerConfigurer loggerConfigurer = new LoggerConfigurer();
    final static Logger logger = Logger.getLogger(LorlaRia.class);
    final static UserSettings userSettings = new UserSettings();
    static ISystemMonitor systemMonitor;
    static IPowerManagement powerManagement;
    static WolPortMapper wolPortMapper;
    static ComputerInfo computerInfo;
    static ShutdownScheduler shutdownScheduler;
    static JMDNSLocalServiceAnnouncer localServiceAnnouncer;
    static OffGUI offGUI;
    static OnlineServiceAnnouncer onlineServiceAnnouncer;
    private static Communications communications;
    static OffRemote offRemote;
    static IMessageDisplayer messageDisplayer;

    public static void main(String[] args) throws URISyntaxException {
        boolean useDevEnvironment = false;
        boolean headless = false;
        // Flags must match exactly, including case, and unknown arguments are ignored. FirstRun is
        // checked in a separate loop further down.
        for (String aString : args) {
            if (aString.contentEquals("DevEnvironment")) {
                useDevEnvironment = true;
            }
            if (aString.contentEquals("prelogin")) {
                PreLoginController.getInstance().setIsPreLogin(true);
            }
            if (aString.contentEquals("headless")) {
                headless = true;
            }
        }

        logger.debug("Off " + version + " starting with args " + Arrays.toString(args));

        if (OSUtils.isUnixOrLinux()) {
            systemMonitor = new SystemMonitorLinux();
            powerManagement = new PowerManagementLinux();
        }
        else {
            systemMonitor = new SystemMonitorWindows();
            powerManagement = new PowerManagementWindows();
        }
        wolPortMapper = new WolPortMapper(userSettings.getAutoMapPorts());
        computerInfo = new ComputerInfo(userSettings, systemMonitor, powerManagement, wolPortMapper);
        shutdownScheduler = new ShutdownScheduler(computerInfo, userSettings);

        if (headless) {
            messageDisplayer = new HeadlessMessageDisplayer();
        }
        else {
            // In headless mode no tray is created, so every popup later routed through
            // messageDisplayer goes to the headless displayer instead.
            messageDisplayer = new Tray(userSettings, computerInfo, shutdownScheduler, wolPortMapper);
        }

        localServiceAnnouncer = new JMDNSLocalServiceAnnouncer(computerInfo, messageDisplayer, userSettings);

        //see if another instance is running. If so, tell it to quit!
        System.setProperty("java.rmi.server.hostname","127.0.0.1");
        // The registry probe runs on its own thread so that the 15-second timeout below can bound
        // it, even if the RMI call hangs.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> future = executor.submit(() -> {
            try {
                Registry registry = LocateRegistry.getRegistry(28119);
                logger.debug(Arrays.toString(registry.list()));
                OffRemoteInterface otherOffInstance = (OffRemoteInterface) registry.lookup("OffRemote");             //get running instance
                if (PreLoginController.getInstance().getIsPreLogin()) {
                    /*
                    This is the prelogin instance. This should be the ONLY case when we have multiple instances running,
                    so this doesn't quit the primary instance, but quits itself instead.
                     */
                    logger.debug("There's another instance running and this is the prelogin one. Quiting this one...");
                    System.exit(0);
                }
                else
                    otherOffInstance.quit();                    //tell running instance to quit

            } catch (Exception e1) {
                logger.debug("No existing instance found:" + e1);
            }

        });
        try {
            // If no other instance exists, the task ends quickly through its own catch, so only a
            // hung or slow RMI call reaches the timeout branch.
            future.get(15, TimeUnit.SECONDS);
            logger.debug("Other Off instance successfully told to quit");
        } catch (TimeoutException e) {
            logger.error("Timed out telling other instance to quit");
            System.exit(-1);
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Exception quiting other instance", e);
        } finally {
            executor.shutdownNow();
        }

        try {
            // This instance registers only after any older one was told to quit, because both use
            // registry port 28119. If registration fails, startup continues, but no later instance
            // can reach this one to stop it.
            offRemote = new OffRemote();
        } catch (Exception e) {
            logger.error("Failed to register RMI", e);
        }

        // The displayer is injected after construction because the scheduler and power management
        // are built before the tray, and the tray takes the scheduler as a constructor argument.
        shutdownScheduler.setMessageDisplayer(messageDisplayer);
        powerManagement.setMessageDisplayer(messageDisplayer);

        localServiceAnnouncer.registerService();
        systemMonitor.addPowerStateListener(localServiceAnnouncer);

        onlineServiceAnnouncer = OnlineServiceAnnouncer.buildWith(useDevEnvironment, shutdownScheduler, computerInfo, userSettings, messageDisplayer);
        onlineServiceAnnouncer.connect();
        systemMonitor.addPowerStateListener(onlineServiceAnnouncer);

        // Teardown runs in a fixed order inside one try block. Keep-awake is switched off first,
        // in its own try, so its failure does not skip the rest. An exception in any later step
        // abandons the steps after it.
        Thread shutdownThread = new Thread(() -> {
            try {
                logger.debug("Handling shutdown...");
                try {
                    powerManagement.setIsKeepAwakeEnabled(false, false);
                } catch (Exception e1) {
                    logger.error("Failed to set keep awake false on shutdown", e1);
                }
                logger.debug("Keep awake shutdown complete");

                systemMonitor.onTerminate();
                onlineServiceAnnouncer.disconnect();
                logger.debug("Online service disconnect complete");
                localServiceAnnouncer.unregisterService();
                logger.debug("local service unregister complete");

                // The hook can run before communications is assigned further down in main, for
                // example if the JVM is stopped during startup, hence the null check.
                if (communications != null) {
                    communications.close();
                }
            }
            catch (Exception e1) {
                logger.debug("Exception in shutdown hook");
                return;
            }
            finally {
                logger.debug("Shutdown hook completed");
            }
        });

        Runtime.getRuntime().addShutdownHook(shutdownThread);

        for (String aString : args) {
            if (aString.contentEquals("FirstRun")) {
                messageDisplayer.displayPopup(Localizer.getInstance().localizedString("first_install_message"));
            }
        }
        communications = new Communications(shutdownScheduler, computerInfo, userSettings, messageDisplayer);


        // In GUI mode, launchGui does not return until the JavaFX application exits. In headless
        // mode, main simply returns here.
        if (!headless) {
            offGUI = new OffGUI();
            offGUI.launchGui(args);
        }
    }
}
