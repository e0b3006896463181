/*
 * Holds the program's persistent settings and tells observers when one changes. When
 * OSUtils.isWindows() is true, the computer id, access token, password and port-mapping flag live
 * in a properties file in a shared directory; otherwise they are read from the per-user
 * Preferences node. The constructor loads the file, copies older Preferences values into it once,
 * reads the fields, and then generates random UUIDs for an empty computer id or access token.
 * Force-shutdown and avoid-hibernation are read from Preferences on every call and are not cached.
 * Setters write the new value to storage before calling setChanged and notifyObservers.
 */
package lorlaRia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Properties;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public class UserSettings extends Observable {

	private static final Logger logger = Logger.getLogger(UserSettings.class);

	/**
	 * Key in the properties file that marks the one-time copy from Preferences as done; only the
	 * exact value "true" counts.
	 */
	private final String migrationToSystemDone = "migrationToSystemDone";

	/**
	 * WolPortMapper opens the same Preferences node, so keys here must not clash with its port
	 * keys.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(LorlaRia.class);
	private final String forceShutdownPreferenceName = "forceShutdown";
	private final String avoidHibernationPreferenceName = "avoidHibernation";
	private final String passwordPreferenceName = "password";
	private final String computerIdPreferenceName = "computerId";
	private final String accessTokenPreferenceName = "accessToken";
	private final String autoMapPortsPreferenceName = "autoMapPorts";

	private final Properties properties = new Properties();

	private String accessToken = "";
	private String computerId = "";
	private String password = "";
	private boolean autoMapPorts = false;

	/**
	 * Fixed at construction; when false, saveProperty does nothing and only Preferences are
	 * written.
	 */
	private final boolean usePropertiesFile = OSUtils.isWindows();

	/**
	 * Any system for which OSUtils.isUnixOrLinux() is false gets the Windows-style path.
	 */
	static String getPropertiesFileDirectory() {
		if (OSUtils.isUnixOrLinux()) {
			return "/etc/off";
		} else {
			return "C:\\ProgramData\\Off";
		}
	}

	static String getPropertiesFileName() {
		return "off.properties";
	}

	static String getPropertiesFileFullPath() {
		if (OSUtils.isUnixOrLinux()) {
			return getPropertiesFileDirectory() + "/" + getPropertiesFileName();
		} else {
			return getPropertiesFileDirectory() + "\\" + getPropertiesFileName();
		}
	}

	public UserSettings() {

		// Order matters: the directory must exist before the file is written, the file must be
		// loaded before migration so the done flag is seen, and migration must come before loading
		// the fields so that migrated values reach them.
		if (usePropertiesFile) {
			createPropertiesFileDirectoryIfNeeded();

			try (InputStream existingPropertiesFile = new FileInputStream(getPropertiesFileFullPath())) {
				properties.load(existingPropertiesFile);
			} catch (FileNotFoundException e) {
				logger.error("Off properties file not found", e);
			} catch (IOException e) {
				logger.error("Unable to load off.properties", e);
			}

			migrateFromUserPrefsToProperties();

			loadVariablesFromPropertiesFile();
		} else {
			computerId = prefs.get(computerIdPreferenceName, "");
			accessToken = prefs.get(accessTokenPreferenceName, "");
			password = prefs.get(passwordPreferenceName, "");
			// autoMapPorts defaults to false here, while the properties-file branch defaults it to
			// true.
			autoMapPorts = prefs.getBoolean(autoMapPortsPreferenceName, false);
		}

		// Runs in both branches, so a missing id or token is generated and stored either way.
		createComputerIdAndAccessTokenIfNull();
	}

	private void createPropertiesFileDirectoryIfNeeded() {

		File dir = new File(getPropertiesFileDirectory());
		if (!dir.exists()) {
			logger.debug("Creating folder for properties at: " + dir.getAbsolutePath());
			logger.debug("Make dir success: " + dir.mkdirs());
		}
	}

	/** Copies values stored in the user preferences into the properties file, unless already done. */
	void migrateFromUserPrefsToProperties() {
		String migrationDone = properties.getProperty(migrationToSystemDone, "");
		if (!migrationDone.equals("true")) {

			// migrate computerId
			String computerId = prefs.get(computerIdPreferenceName, "");
			// Empty Preferences values are skipped, so they never overwrite a value already in the
			// file with "".
			if (computerId.length() != 0) {
				try {
					saveProperty(computerIdPreferenceName, computerId);
				} catch (IOException e) {
					e.printStackTrace();
				}
				logger.debug("Migrated computer id");
			}

			// migrate accessToken
			String accessToken = prefs.get(accessTokenPreferenceName, "");
			if (accessToken.length() != 0) {
				try {
					saveProperty(accessTokenPreferenceName, accessToken);
				} catch (IOException e) {
					e.printStackTrace();
				}
				logger.debug("Migrated access token");
			}

			// migrate password
			String password = prefs.get(passwordPreferenceName, "");
			if (password.length() != 0) {
				try {
					saveProperty(passwordPreferenceName, password);
				} catch (IOException e) {
					e.printStackTrace();
				}
				logger.debug("Migrated password");
			}
		}

		// Outside the if, so the flag is written again on every start, even when an earlier copy
		// in this method threw.
		try {
			saveProperty(migrationToSystemDone, "true");
			logger.debug("Preferences migration done");
		} catch (IOException e) {
			logger.error("Unable save migration as being done", e);
		}
	}

	void loadVariablesFromPropertiesFile() {
		accessToken = properties.getProperty(accessTokenPreferenceName, "");
		computerId = properties.getProperty(computerIdPreferenceName, "");
		password = properties.getProperty(passwordPreferenceName, "");
		// A missing key defaults to "1", so mapping is on by default; any stored value other than
		// "1" means off.
		autoMapPorts = properties.getProperty(autoMapPortsPreferenceName, "1").equals("1");
	}

	/**
	 * Fills an empty id or token with a random UUID. If saveProperty throws, prefs.put is skipped
	 * but the field keeps the UUID for this run, so another UUID may be generated on the next
	 * start.
	 */
	void createComputerIdAndAccessTokenIfNull() {
		if (computerId.length() == 0) {
			logger.debug("Creating new computer ID");
			computerId = UUID.randomUUID().toString();
			try {
				saveProperty(computerIdPreferenceName, computerId);
				prefs.put(computerIdPreferenceName, computerId);
			} catch (IOException e) {
				logger.error("Unable to set computer id", e);
			}
		}
		if (accessToken.length() == 0) {
			logger.debug("Creating new access token");
			accessToken = UUID.randomUUID().toString();
			try {
				saveProperty(accessTokenPreferenceName, accessToken);
				prefs.put(accessTokenPreferenceName, accessToken);
			} catch (IOException e) {
				logger.error("Unable to set access token", e);
			}
		}
	}

	public boolean getIsForceShutdown() {
		return prefs.getBoolean(forceShutdownPreferenceName, false);
	}

	/**
	 * Unboxing makes a null argument throw NullPointerException. Observers are notified only after
	 * flush succeeds; on BackingStoreException the value has been put but nobody is notified.
	 */
	public void setIsForceShutdown(Boolean isForceShutdown) {
		if (getIsForceShutdown() == isForceShutdown) {
			return;
		}
		prefs.putBoolean(forceShutdownPreferenceName, isForceShutdown);
		try {
			prefs.flush();
			setChanged();
			notifyObservers();
		} catch (BackingStoreException e) {
			logger.error("Unable to set force shutdown", e);
		}
	}

	public boolean getIsAvoidHibernation() {
		// Defaults to true when the key has never been set.
		return prefs.getBoolean(avoidHibernationPreferenceName, true);
	}

	public void setIsAvoidHibernation(Boolean isAvoidHibernation) {
		if (getIsAvoidHibernation() == isAvoidHibernation) {
			return;
		}
		prefs.putBoolean(avoidHibernationPreferenceName, isAvoidHibernation);
		try {
			prefs.flush();
			setChanged();
			notifyObservers();
		} catch (BackingStoreException e) {
			logger.error("Unable to set avoid hibernation", e);
		}
	}

	public boolean getAutoMapPorts() {
		return autoMapPorts;
	}

	public void setIsAutoMapPorts(Boolean isAutoMapPorts) {

		if (getAutoMapPorts() == isAutoMapPorts) {
			return;
		}

		prefs.putBoolean(autoMapPortsPreferenceName, isAutoMapPorts);
		// The field changes before the save, so it keeps the new value even if writing the file
		// fails; "1" and "0" match the parsing in loadVariablesFromPropertiesFile.
		this.autoMapPorts = isAutoMapPorts;
		try {
			saveProperty(autoMapPortsPreferenceName, isAutoMapPorts ? "1" : "0");
			prefs.flush();
			setChanged();
			notifyObservers();
		} catch (Exception e) {
			logger.error("Unable to set force shutdown", e);
		}
	}

	public String getPassword() {
		return password;
	}

	public Boolean getIsPasswordSet() {
		return password.length() != 0;
	}

	/**
	 * No equality check, so observers are notified even for an unchanged password; the field is
	 * updated only after the file write succeeds.
	 */
	public void setPassword(String password) {
		try {
			saveProperty(passwordPreferenceName, password);
			this.password = password;
			prefs.put(passwordPreferenceName, password);
			setChanged();
			notifyObservers();
		} catch (IOException e) {
			logger.error("Unable to set password", e);
		}
	}

	public String getComputerId() {
		return computerId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Returns true only when a non-empty password was cleared, and false when none was set or the
	 * file write failed.
	 */
	public boolean removePassword() {
		String password = getPassword();
		if (password.length() > 0) {
			try {
				saveProperty(passwordPreferenceName, "");
				prefs.remove(passwordPreferenceName);
				this.password = "";
				setChanged();
				notifyObservers();
			} catch (IOException e) {
				logger.error("Unable to remove password", e);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Each call rewrites the whole file with every property, not just this key. If the stream
	 * cannot be opened the key is not set in memory; if store fails it is already set.
	 */
	void saveProperty(String key, String value) throws IOException {
		if (usePropertiesFile) {
			try (OutputStream output = new FileOutputStream(getPropertiesFileFullPath())) {
				properties.setProperty(key, value);
				properties.store(output, null);
			}
		}
	}
}
