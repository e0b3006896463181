/*
 * Resolves user-facing text from the lorlaRia.res.bundle resource bundle in the locale saved in
 * per-user preferences, falling back to the JVM default locale. Callers share a single lazily
 * created instance, and formatted lookups pass the bundle text through MessageFormat.
 */
package lorlaRia.res;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public class Localizer {

	private static final Logger logger = Logger.getLogger(Localizer.class);
	
	private static Localizer INSTANCE;
	
	public final Set<Locale> supportedLocales = new HashSet<>(Arrays
			.asList(Locale.ENGLISH, Locale.JAPANESE, Locale.KOREAN, Locale.GERMAN, Locale.FRENCH, Locale.forLanguageTag("es")));
	
	private final Preferences prefs = Preferences.userNodeForPackage(Localizer.class);
	private final String localePreferenceName = "locale";
	
	private Localizer() {}
	
	/**
	 * The instance is created on the first call and returned unchanged afterwards.
	 */
	public static Localizer getInstance(){
		if (INSTANCE == null){
			INSTANCE = new Localizer();
		}
		return INSTANCE;
	}

	public String localizedString(String key) {
		// The bundle is looked up again on every call, so a locale change takes effect on the next
		// lookup; a missing key makes getString throw.
		ResourceBundle resourceBundle = ResourceBundle.getBundle("lorlaRia.res.bundle", getLocale());
		return resourceBundle.getString(key);
	}
	
	public String localizedString(String key, Object... args) {
		MessageFormat messageFormat = localizedMessageFormat(key);
		// For example, a pattern "{0} files" with argument 3 yields "3 files".
		return messageFormat.format(args);
	}

	private MessageFormat localizedMessageFormat(String key) {
		return new MessageFormat(localizedString(key), getLocale());
	}
	
    public Locale getLocale(){
    	// An empty stored value means no choice was saved, so the JVM default is used; only the
    	// language is stored, so country and variant are lost.
    	String languageCode = prefs.get(localePreferenceName, "");
    	if (languageCode.length() > 0){
    		return new Locale(languageCode);
    	} else {
    		return Locale.getDefault();
    	}
    }
	
    public void setLocale(Locale locale){
    	Locale.setDefault(locale);
		prefs.put(localePreferenceName, locale.getLanguage());
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			logger.error("Unable to set force shutdown", e);
		}
    }
    
}
