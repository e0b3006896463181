package lorlaRia;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.TXTRecord;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lorlaRia.res.Localizer;

import org.apache.log4j.Logger;

/**
 * Apple Bonjour version of the advert service.
 */

public class LocalServiceAnnouncer implements IServiceAnnouncer, RegisterListener, NetworkInterfaceChangeListener, Observer, PowerStateChangeListener {

	/**
	 * Announces the service through DNS-SD. It re-registers on network changes, on resume and
	 * every minute.
	 */
	final static Logger logger = Logger.getLogger(LocalServiceAnnouncer.class);

	private final ComputerInfo computerInfo;

	private final IMessageDisplayer messageDisplayer;

	private final BonjourController bonjourController = new BonjourController();

	/**
	 * Always false, so every popup branch below is skipped and Bonjour errors only reach the log.
	 */
	private final Boolean showErrorsInTrayForBonjour = false;

	ScheduledExecutorService reregisterExecutorService = Executors
			.newSingleThreadScheduledExecutor();

	private boolean registered = false;

	private DNSSDRegistration serviceRecord;
	private boolean registrationFailed = false;

	NetworkInterfaceMonitor networkInterfaceMonitor;

	protected LocalServiceAnnouncer(ComputerInfo computerInfo, IMessageDisplayer messageDisplayer) {
		this.computerInfo = computerInfo;
		this.messageDisplayer = messageDisplayer;

		// The monitor calls networkChange, which decides whether to register.
		networkInterfaceMonitor = new NetworkInterfaceMonitor(this);

		computerInfo.addObserver(this);

		// Task that is triggered by scheduler
		Runnable reregisterTask = () -> {

			// Reregister the service if it's registered, or retry registration of service if registration
			// for service failed
			if (isRegistered()) {
				// A working registration is torn down and redone every minute. A failed one is
				// just retried.
				logger.debug("Reregistering");
				unregisterService();
				registerService();
			} else if (isRegistrationFailed()) {
				logger.debug("Retrying registration");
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
     * Called when network connectivity to computer is established.
     * and periodically by a schedule timer service.
     */
	@Override
	public void registerService () {
		logger.debug("Service registering");
		// Cleared first and set again only by the DNSSDException path or by operationFailed.
		registrationFailed = false;

		try {
			// Registration is asynchronous. The registered flag becomes true only in
			// serviceRegistered, which then pushes the TXT record. A null name and domain leave
			// those choices to DNS-SD.
			serviceRecord = DNSSD.register(0, 0, null, "_off._tcp", null, null,
					Communications.port, null,	LocalServiceAnnouncer.this);
		}  catch (DNSSDException e) {
			// On this error code the Bonjour service is started. The next scheduled tick retries
			// registration.
			if (e.getErrorCode() == -65563) {
				if (showErrorsInTrayForBonjour) {
					messageDisplayer.displayPopup(Localizer.getInstance()
							.localizedString("bonjour_error_title"),
							Localizer.getInstance().localizedString(
									"bonjour_error_not_running_message") + "\n" + e.getLocalizedMessage());
				}
				try {
					bonjourController.startBonjour();
				} catch (IOException e1) {
					logger.error("Failed to start bonjour", e1);
				}
			} else {
				if (showErrorsInTrayForBonjour) {
					messageDisplayer.displayPopup(Localizer.getInstance()
							.localizedString("bonjour_error_title"),
							e.getLocalizedMessage());
				}
			}
			logger.error("Could not register service: ",  e);
			registrationFailed = true;
		} catch (UnsatisfiedLinkError e) {
			// This path leaves registrationFailed false, so the minute task does not retry while
			// the native library is missing.
			logger.error("Bonjour not installed ", e);
			if (showErrorsInTrayForBonjour) {
				messageDisplayer.displayPopup(Localizer.getInstance().localizedString("error"),
						Localizer.getInstance().localizedString("bonjour_not_found"));
			}
		}
	}

	/**
	 * Stop Bonjour.
	 */
	@Override
	public void unregisterService () {

		if (serviceRecord != null) {
			serviceRecord.stop();
		}

		// The flags are reset whether or not a record existed.
		registered = false;
		registrationFailed = false;
		logger.debug("Service unregistered");
	}

	/**
	 * Called whenever a power status change occurs and periodically by a schedule timer service.
	 */
	void updateTextRecord() {

		if (!registered) {
			logger.error("Not setting text record as service is not registered");
			return;
		}

		try
		{

			// registered is true only after serviceRegistered, so serviceRecord holds a live
			// registration here.
			TXTRecord txtRecord = txtRecordFromMap(computerInfo.getComputerInfo());

			// Check to see if text record is now too long for Bonjour. If so, switch to more compact record.
			if (txtRecord.getRawBytes().length > 65535) {
                logger.error("TXT record too long. Bytes: " + txtRecord.getRawBytes().length + " contents: " + txtRecord);
                // The abbreviated record's length is not checked again.
                txtRecord = txtRecordFromMap(computerInfo.getComputerInfoAbbreviated());
			}

			logger.debug("New TXT record: " + txtRecord + " Length: " + txtRecord.getRawBytes().length);

			// Replaces the TXT data on the live registration, with flags and TTL both 0.
			serviceRecord.getTXTRecord().update(0, txtRecord.getRawBytes(), 0);

			logger.debug("Updated TXT record: " + serviceRecord.getTXTRecord().toString());

		} catch (DNSSDException e) {
			logger.error("Error setting TXT record", e);
		}
	}

	/**
	 * Same encoding as the JmDNS announcer: strings as they are, everything else as JSON with HTML
	 * escaping off.
	 */
	private TXTRecord txtRecordFromMap (Map<String, Object> infoMap) {
		TXTRecord txtRecord = new TXTRecord();

		for(Map.Entry<String, Object> entry : infoMap.entrySet()) {
			Object entryValue = entry.getValue();
			if (entryValue instanceof String) {
				txtRecord.set(entry.getKey(), (String) entryValue);
			} else {
				// Marshall non-string objects (bool, int etc) to json when adding to txt record
				final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                final String jsonEncodedValue = gson.toJson(entryValue);
				txtRecord.set(entry.getKey(), jsonEncodedValue);
			}
		}

		return txtRecord;
	}

	/**
	 * Functions inherited from RegisterListener class.
	 */
	@Override
	public void serviceRegistered(DNSSDRegistration registration, int flags,
			String serviceName, String regType,
	 				String domain) {
		// This callback is the only place that marks the service registered.
		registered = true;
		logger.debug("Service registered");

		//  Update TXT record now that the service is registered.
        this.updateTextRecord();
	}

	@Override
	public void operationFailed(DNSSDService registration, int error) {
		logger.error("Register operation failed" + error);
		registered = false;
		// The minute task picks this failure up and retries.
		registrationFailed = true;
	}

	/**
	 * Functions inherited from NetworkInterfaceChangeListener class.
	 */
	@Override
	public void networkChange() {

		// Every network change tears the registration down. It is redone only while the network is
		// up. Otherwise the failure flag is clear, so the minute task waits rather than retrying.
		unregisterService();
		if (networkInterfaceMonitor.getIsNetworkUp()) {
			logger.debug("Network is up");
			registerService();
		} else {
			logger.debug("Network is down");
		}
	}

	/**
	 * Functions inherited from Observer class.
	 */
	@Override
	public void update(Observable o, Object arg) {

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
		// Unregistering first stops the old record and resets the flags before registering again.
		unregisterService();
		registerService();
	}

	@Override
	public void onMachineLocked () {
	}

	@Override
	public void onMachineUnlocked () {
	}

	@Override
	public void onMachineLogon () {
	}

	@Override
	public void onMachineLogoff () {
	}

	@Override
	public void onPowerStatusChange () {
		updateTextRecord();
	}
}
