/*
 * Advertises the service over multicast DNS through jmDNS as type "_off._tcp.local." on
 * Communications.port, with a TXT record built from ComputerInfo. It observes ComputerInfo and
 * listens for power events to rebuild that record or re-register. The registered and
 * registrationFailed flags are shared with a single-thread scheduler, whose task retries
 * registration every minute while the failed flag is set. The JmDNS instance is created lazily and
 * reused, and it is dropped only when jmDNS reports an unrecoverable IO error, so the next retry
 * builds a new one.
 */
package lorlaRia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.log4j.Logger;

public class JMDNSLocalServiceAnnouncer implements IServiceAnnouncer, Observer, PowerStateChangeListener, JmDNS.Delegate {

    static final Logger logger = Logger.getLogger(JMDNSLocalServiceAnnouncer.class);

    private final ComputerInfo computerInfo;

    private final IMessageDisplayer messageDisplayer;

    private final UserSettings userSettings;

    /**
     * Runs only the retry task scheduled in the constructor.
     */
    ScheduledExecutorService reregisterExecutorService = Executors
            .newSingleThreadScheduledExecutor();

    private boolean registered = false;

    private JmDNS jmdns;

    private ServiceInfo serviceInfo;
    private boolean registrationFailed = false;

    protected JMDNSLocalServiceAnnouncer(ComputerInfo computerInfo, IMessageDisplayer messageDisplayer, UserSettings userSettings) {
        this.computerInfo = computerInfo;
        this.messageDisplayer = messageDisplayer;
        this.userSettings = userSettings;

        // Observing first means later ComputerInfo changes reach update() even before the first
        // registration.
        computerInfo.addObserver(this);

        // Task that is triggered by scheduler
        Runnable reregisterTask = () -> {
            // Retry registration of service if registration for service failed
            if (isRegistrationFailed()) {
                logger.debug("Retrying registration");
                // The first retry runs one minute after construction, then one minute after the
                // previous run ends.
                registerService();
            }
        };

        // Schedule to tick every minute
        reregisterExecutorService.scheduleWithFixedDelay(reregisterTask, 1, 1, TimeUnit.MINUTES);
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    public boolean isRegistrationFailed() {
        return registrationFailed;
    }

    /**
     * Called when the machine resumes
     * and periodically by a schedule timer service while registration has failed.
     */
    @Override
    public void registerService () {
        logger.debug("Service registering");
        // Cleared up front so only an IOException in this attempt sets it again. A failure never
        // sets registered.
        registrationFailed = false;

        try {
            // Reused across calls; cannotRecoverFromIOError sets it to null so a fresh instance is
            // built here.
            if (jmdns == null) {
                jmdns = JmDNS.create();
                jmdns.setDelegate(this);
            }

            // Use the host name as service name, falling back to the computer id
            String name;
            try {
                // The host name is preferred; the stored computer id is used only when the local
                // host cannot be resolved.
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {
                logger.error("Hostname can not be resolved", ex);
                name = userSettings.getComputerId();
            }

            // Weight and priority are both 0, and the TXT record is built from the current
            // ComputerInfo at registration time.
            serviceInfo = ServiceInfo.create("_off._tcp.local.", name, Communications.port, 0, 0, makeTxtRecord());
            jmdns.registerService(serviceInfo);
            registered = true;

            logger.debug("Service registered");
        } catch (IOException e) {
            logger.error(e);
            registrationFailed = true;
        }
    }

    /**
     * Stop publishing.
     */
    @Override
    public void unregisterService () {

        // Does nothing with jmDNS if nothing was ever registered. The JmDNS instance is kept open
        // for the next registration.
        if (serviceInfo != null && jmdns != null) {
            jmdns.unregisterService(serviceInfo);
        }

        registered = false;
        // Clearing the failed flag too stops the scheduled task from retrying after an explicit
        // unregister.
        registrationFailed = false;
        logger.debug("Service unregistered");
    }

    /**
     * Called whenever a power status change occurs or the computer info changes.
     */
    void updateTextRecord() {

        // TXT updates are dropped while unregistered; the next registerService builds the record
        // afresh.
        if (!registered) {
            logger.error("Not setting text record as service is not registered");
            return;
        }

        try
        {
            if (serviceInfo != null) {
                serviceInfo.setText(makeTxtRecord());
                logger.debug("Updated TXT record: " + serviceInfo.getNiceTextString());
            }

        } catch (IllegalStateException e) {
            logger.error("Error setting TXT record", e);
        }
    }

    /**
     * String values go in as they are. Every other value, including null, is turned into JSON with
     * HTML escaping off: true becomes "true", 3 becomes "3", and null becomes "null".
     */
    private Map<String, String> makeTxtRecord () {
        Map<String, String> txtRecord = new HashMap<>();

        for(Map.Entry<String, Object> entry : computerInfo.getComputerInfo().entrySet()) {
            Object entryValue = entry.getValue();
            if (entryValue instanceof String) {
                txtRecord.put(entry.getKey(), (String) entryValue);
            } else {
                // Marshall non-string objects (bool, int etc) to json when adding to txt record
                final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                final String jsonEncodedValue = gson.toJson(entryValue);
                txtRecord.put(entry.getKey(), jsonEncodedValue);
            }
        }

        return txtRecord;
    }

    /**
     * Functions inherited from Observer class.
     */
    @Override
    public void update(Observable o, Object arg) {

        // Only ComputerInfo notifications refresh the record; other observables are ignored.
        if (o instanceof ComputerInfo) {
            // Called by computer info class when its information changes
            updateTextRecord();
        }
    }

    /**
     * Functions inherited from PowerStateChangeListener class.
     */

    @Override
    public void onShutdown () {
        unregisterService();
    }

    @Override
    public void onMachineGoingToSuspend () { }

    @Override
    public void onMachineGoingToResume () {
        // Unregistering first resets both flags, so the advert is rebuilt from scratch on wake.
        unregisterService();
        registerService();
    }

    @Override
    public void onMachineLocked () { }

    @Override
    public void onMachineUnlocked () { }

    @Override
    public void onMachineLogon () { }

    @Override
    public void onMachineLogoff () { }

    @Override
    public void onPowerStatusChange () {
        updateTextRecord();
    }

    /**
     * JMDNS delegate
     * @param jmdns  the JmDNS initiating the failure.
     * @param failure the failure that occurred.
     */
    @Override
    public void cannotRecoverFromIOError(JmDNS jmdns, Collection<ServiceInfo> failure) {
        logger.error("Cannot recover from IO error");
        try {
            // Closes the instance passed in by jmDNS, which shadows the field, then clears the
            // field.
            jmdns.close();
        } catch (IOException e) {
            logger.error(e);
        }
        this.jmdns = null;
        registered = false;
        // Setting the failed flag lets the scheduled task re-register within about a minute.
        registrationFailed = true;
    }

}
