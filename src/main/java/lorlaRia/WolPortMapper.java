/*
 * Maps a UDP port on the local gateway through the portmapper library and keeps the mapping alive
 * on a background daemon thread. Construction, or setShouldMapPort(true), starts a thread that
 * discovers mappers, maps port 9 to 9, stores the granted ports in Preferences, and refreshes the
 * mapping until the volatile shutdown flag is set; it then unmaps the port and clears the stored
 * values. If the first attempt throws, it retries once on port 1982. Turning mapping off sets
 * shutdown and, when ports are stored, a separate thread rebuilds the stored mapping so it can
 * unmap it. Observers are notified each time the stored ports change.
 */
package lorlaRia;

import com.offbynull.portmapper.PortMapperFactory;
import com.offbynull.portmapper.gateway.Bus;
import com.offbynull.portmapper.gateway.Gateway;
import com.offbynull.portmapper.gateways.network.NetworkGateway;
import com.offbynull.portmapper.gateways.network.internalmessages.KillNetworkRequest;
import com.offbynull.portmapper.gateways.process.ProcessGateway;
import com.offbynull.portmapper.gateways.process.internalmessages.KillProcessRequest;
import com.offbynull.portmapper.mapper.MappedPort;
import com.offbynull.portmapper.mapper.PortMapper;
import com.offbynull.portmapper.mapper.PortType;

import java.util.List;
import java.util.Observable;
import java.util.Optional;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public class WolPortMapper extends Observable {

	private static final Logger logger = Logger.getLogger(WolPortMapper.class);
	/**
	 * Stored in the same node as UserSettings, so the values survive restarts and may describe a
	 * mapping made in an earlier run.
	 */
	private static final String externalMappedPortKey = "externalMappedPortKey";
	private static final String internalMappedPortKey = "internalMappedPortKey";

	private static final int defaultInternalPort = 9;
	private static final int defaultExternalPort = 9;
	private static final int backupInternalPort = 1982;
	private static final int backupExternalPort = 1982;

	private final Preferences prefs = Preferences.userNodeForPackage(LorlaRia.class);
	private Boolean shouldMapPort;

	/**
	 * Volatile so the refresh loop on the worker thread sees a write made from another thread.
	 */
	private volatile Boolean shutdown = false;

	public WolPortMapper(Boolean shouldMapPort) {
		this.shouldMapPort = shouldMapPort;

		if (shouldMapPort) {
			startPortMapping(defaultInternalPort, defaultExternalPort, true);
		}
	}

	Optional<Integer> getMappedPortNumber() {

		// -1 is the absent sentinel, so a stored -1 also reads as empty.
		int mappedPort = prefs.getInt(externalMappedPortKey, -1);
		if (mappedPort == -1) {
			return Optional.empty();
		} else {
			return Optional.of(mappedPort);
		}
	}

	Optional<Integer> getInternalPortNumber() {
		int mappedPort = prefs.getInt(internalMappedPortKey, -1);
		if (mappedPort == -1) {
			return Optional.empty();
		} else {
			return Optional.of(mappedPort);
		}
	}

	private void setMappedPortNumbers(int internalMappedPortNumber, int externalMappedPortNumber) {
		prefs.putInt(internalMappedPortKey, internalMappedPortNumber);
		prefs.putInt(externalMappedPortKey, externalMappedPortNumber);
		setChanged();
		notifyObservers();
	}

	private void removeMappedPortNumbers() {
		prefs.remove(internalMappedPortKey);
		prefs.remove(externalMappedPortKey);
		setChanged();
		notifyObservers();
	}

	void setShouldMapPort(Boolean newShouldMapPortValue) {
		if (shouldMapPort == newShouldMapPortValue) {
			return;
		}
		shouldMapPort = newShouldMapPortValue;
		if (newShouldMapPortValue) {
			startPortMapping(defaultInternalPort, defaultExternalPort, true);
		} else {
			// The refresh loop notices this only at its next check, after its current sleep, which
			// can last half the mapping lifetime.
			shutdown = true;
			if (getMappedPortNumber().isPresent()) {
				stopPortMapping();
			}
		}
	}

	private void startPortMapping(int internalPort, int externalPort, boolean retryIfFail) {

		// Clearing the flag here also clears it for any loop still running from an earlier start.
		shutdown = false;

		logger.debug("Attempting to map internal port:" + internalPort + " external port:" + externalPort);

		Thread portMapThread = new Thread(new Runnable() {

			@Override
			public void run() {

				Gateway network = null;
				Gateway process = null;
				try {
					network = NetworkGateway.create();
					process = ProcessGateway.create();

					Bus networkBus = network.getBus();
					Bus processBus = process.getBus();

					List<PortMapper> mappers = PortMapperFactory.discover(networkBus, processBus);

					// With no mapper, the method returns without a retry and without storing
					// ports; finally still kills the gateways.
					if (mappers.isEmpty()) {
						logger.debug("No mappers found");
						return;
					}

					PortMapper mapper = mappers.get(0);

					// map to same port on local -> internet
					MappedPort mappedPort = mapper.mapPort(PortType.UDP, internalPort, externalPort, 365 * 24 * 60 * 60); // 1 year in seconds
					logger.debug("Port mapping added: " + mappedPort);
					// Stores the ports the mapper reports, which may differ from the ports
					// requested.
					setMappedPortNumbers(mappedPort.getInternalPort(), mappedPort.getExternalPort());

					while (!shutdown) {
						mappedPort = mapper.refreshPort(mappedPort, mappedPort.getLifetime());
						logger.debug("Port mapping refreshed: " + mappedPort);
						// The lifetime is halved with integer division and converted to
						// milliseconds, so refreshes happen before expiry; for example, a lifetime
						// of 7 s gives 3 * 1000 = 3000 ms.
						Thread.sleep((mappedPort.getLifetime() / 2) * 1000);
					}

					mapper.unmapPort(mappedPort);
					removeMappedPortNumbers();
				} catch (Exception e) {
					logger.error("Port mapping exception", e);
					// The backup attempt passes false, so at most two attempts are made, each on
					// its own thread with its own gateways.
					if (retryIfFail) {
						startPortMapping(backupInternalPort, backupExternalPort, false);
					}
				} finally {
					killGateways(network, process);
				}
			}
		});
		portMapThread.setDaemon(true);
		portMapThread.start();
	}

	private void stopPortMapping() {

		// Both stored ports are needed to rebuild the mapping that is being removed.
		if (getInternalPortNumber().isPresent() && getMappedPortNumber().isPresent()) {
			Thread portMapThread = new Thread(new Runnable() {

				@Override
				public void run() {
					Gateway network = null;
					Gateway process = null;
					try {
						network = NetworkGateway.create();
						process = ProcessGateway.create();

						Bus networkBus = network.getBus();
						Bus processBus = process.getBus();

						List<PortMapper> mappers = PortMapperFactory.discover(networkBus, processBus);

						if (mappers.isEmpty()) {
							logger.debug("No mappers found");
							return;
						}

						PortMapper mapper = mappers.get(0);

						// re-create the stored mapping so that it can be removed
						MappedPort mappedPort = mapper.mapPort(PortType.UDP, getInternalPortNumber().get(), getMappedPortNumber().get(), 365 * 24 * 60 * 60); // 1 year in seconds

						mapper.unmapPort(mappedPort);
						removeMappedPortNumbers();

						logger.debug("Port unmapped");
					} catch (Exception e) {
						logger.error("Port mapping exception", e);
					} finally {
						killGateways(network, process);
					}
				}
			});
			portMapThread.setDaemon(true);
			portMapThread.start();
		} else {
			logger.debug("No ports mapped");
		}
	}

	/**
	 * The null checks cover a failure inside create(), before both gateways exist.
	 */
	private static void killGateways(Gateway network, Gateway process) {
		if (network != null)
			network.getBus().send(new KillNetworkRequest());
		if (process != null)
			process.getBus().send(new KillProcessRequest());
	}
}
