package lorlaRia;

import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class LoggerConfigurer {
	
	public LoggerConfigurer() {
		try {
			Properties props = new Properties();
			props.load(LorlaRia.class.getResourceAsStream("/log4j.properties"));
			PropertyConfigurator.configure(props);
		} catch (Exception e) {
			PropertyConfigurator.configure("log4j.properties");
			System.out.print("Error loading logger config" + e);
		}
	}

}
