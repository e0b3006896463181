/*
 * Converts between Date and the app's fixed US-locale text format, and formats times for the tray
 * in the localizer's locale. Parsing tries the full format, then a format without the zone label.
 * A new formatter is built on every call, so calls share no formatter state.
 */
package lorlaRia;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lorlaRia.res.Localizer;

import org.apache.log4j.Logger;

public class DateConverter {

	static final Logger logger = Logger.getLogger(DateConverter.class);

	public static final String dateFormat = "dd/MM/yy HH:mm:ss z Z";

	public static final String backupDateFormat = "dd/MM/yy HH:mm:ss Z";

	public static Date convertStringIntoDate(String dateAsString) {
		DateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
		// Starts as the current time, so if both parse attempts fail the caller gets "now" instead
		// of an exception.
		Date dateFromString = new Date();

		try {
			dateFromString = formatter.parse(dateAsString);
		} catch (ParseException e) {
			logger.error("Failed to parse date", e);
			try {
				// Attempt to parse without timezone label
				String[] parts = dateAsString.split(" ");
				// Only a four-token string is rewritten: "date time label offset" becomes "date
				// time offset". Any other token count is parsed unchanged.
				if (parts.length == 4) {
					dateAsString = parts[0] + " " + parts[1] + " " + parts[3];
				}
				DateFormat backupFormatter = new SimpleDateFormat(
						backupDateFormat, Locale.US);
				dateFromString = backupFormatter.parse(dateAsString);
			} catch (ParseException e1) {
				logger.error("Failed to parse date on second attempt", e1);
			}

		}
		return dateFromString;
	}

	public static String convertDateInString(Date dateAsDate) {
		DateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
		return formatter.format(dateAsDate);
	}

	public static String convertDateIntoTrayString(Date dateAsDate) {
		DateFormat trayDateFormat = DateFormat.getTimeInstance(
				DateFormat.SHORT, Localizer.getInstance().getLocale());
		return trayDateFormat.format(dateAsDate);
	}

}
