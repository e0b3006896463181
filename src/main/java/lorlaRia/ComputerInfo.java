/*
 * Gathers the facts the phones are sent about this computer into string-keyed maps, and relays
 * change notifications. It observes the user settings and the port mapper. On a change from
 * either, and on its own scheduled-command and keep-awake setters, it marks itself changed and
 * notifies its observers with no argument, so a listener learns only that something changed and
 * must read the map again. The full map is the abbreviated map plus a list of Wake-on-LAN entries,
 * one per MAC address found, each aimed at the broadcast address.
 */
package lorlaRia;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * What this computer tells the phones about itself. Passes on the changes of the settings and the port mapper.
 */
public class ComputerInfo extends Observable implements Observer {

    private static final Logger logger = Logger.getLogger(ComputerInfo.class);
    /**
     * Limited broadcast address, so a wake packet reaches the whole local segment whatever the
     * subnet mask is.
     */
    private static final String broadcastAddress = "255.255.255.255";
    /**
     * Used whenever the port mapper reports no mapped port.
     */
    private static final int defaultWolPort = 9;

    private final UserSettings userSettings;
    private final ISystemMonitor systemMonitor;
    private final IPowerManagement powerManagement;
    private final WolPortMapper wolPortMapper;
    /**
     * Null when nothing is scheduled; it is passed as it is into the service state of the
     * abbreviated map.
     */
    private ScheduledCommand scheduledCommand;

    public ComputerInfo(UserSettings userSettings, ISystemMonitor systemMonitor, IPowerManagement powerManagement, WolPortMapper wolPortMapper) {
        this.userSettings = userSettings;
        this.systemMonitor = systemMonitor;
        this.powerManagement = powerManagement;
        this.wolPortMapper = wolPortMapper;
        // Registering with both sources means any change they report reaches this object's own
        // observers through update.
        userSettings.addObserver(this);
        wolPortMapper.addObserver(this);
    }

    public ComputerState getComputerState() {
        return systemMonitor.getComputerState();
    }

    public ScheduledCommand getScheduledCommand() {
        return scheduledCommand;
    }

    public void setScheduledCommand(ScheduledCommand scheduledCommand) {
        this.scheduledCommand = scheduledCommand;
        setChanged();
        notifyObservers();
    }

    public Boolean getKeepAwake() {
        return powerManagement.getIsKeepAwakeEnabled();
    }

    public void setKeepAwake(Boolean keepAwake) throws Exception {
        powerManagement.setIsKeepAwakeEnabled(keepAwake, true);
        setChanged();
        notifyObservers();
    }

    public Map<String, Object> getComputerInfo() {
        Map<String, Object> info = getComputerInfoAbbreviated();
        // Example: with no mapping the Optional is empty and every device gets port 9; with a
        // mapped port of 40000 every device gets 40000.
        int port = wolPortMapper.getMappedPortNumber().orElse(defaultWolPort);
        List<WoLDevice> wolDevices = new ArrayList<>();
        for (String macAddress : MACAddressFinder.getInstance().getThisComputersMACAddresses()) {
            wolDevices.add(new WoLDevice(macAddress, broadcastAddress, port));
        }
        info.put("wolDevices", wolDevices);
        return info;
    }

    /**
     * The computer info without the Wake-on-LAN devices, for when the full record is too long.
     */
    public Map<String, Object> getComputerInfoAbbreviated() {
        Map<String, Object> info = new HashMap<>();
        info.put("computerId", userSettings.getComputerId());
        info.put("name", hostName());
        info.put("os", System.getProperty("os.name"));
        info.put("version", LorlaRia.version);
        info.put("state", getComputerState().getStringValue());
        info.put("isPasswordSet", userSettings.getIsPasswordSet());
        info.put("serviceState", new ServiceState(getKeepAwake(), userSettings.getIsForceShutdown(),
                userSettings.getIsAvoidHibernation(), scheduledCommand));
        return info;
    }

    /**
     * Used for the name field; when the local host name cannot be resolved, the computer id is
     * returned so the field still gets a value from the settings.
     */
    private String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("Hostname can not be resolved", e);
            return userSettings.getComputerId();
        }
    }

    /**
     * Forwards without the argument, so observers cannot tell whether the settings or the port
     * mapper changed.
     */
    @Override
    public void update(Observable o, Object arg) {
        setChanged();
        notifyObservers();
    }
}
