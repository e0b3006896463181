/*
 * Sets up log4j from the log4j.properties resource on the classpath, falling back to a
 * log4j.properties file path if loading fails.
 */
package lorlaRia;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class LoggerConfigurer {
	
	public LoggerConfigurer() {
		try (InputStream config = LorlaRia.class.getResourceAsStream("/log4j.properties")) {
			Properties props = new Properties();
			props.load(config);
			PropertyConfigurator.configure(props);
		} catch (Exception e) {
			// Any failure, including a missing resource stream, leads here; the error is printed
			// to stdout because logging may not be configured yet.
			PropertyConfigurator.configure("log4j.properties");
			System.out.print("Error loading logger config" + e);
		}
	}

}
