/*
 * Holds the process-wide configuration, logger and thread pool as static state. readProperties
 * must run before any PropertyKey get, getInt or set, because it creates the Properties table they
 * use. It loads properties.xml from FILES_DIR, fills in defaults, generates a UUID and computer
 * name when they are absent, and writes the file back. The logger and executor are created on
 * first request.
 */
package com.renbezo.entities;

import com.valrador.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observer;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Application {

	/**
	 * Each constant's name is its key in the table, and its defaultValue is used when the key is
	 * missing. Constants built with readFromFile false are reset to the default on every
	 * readProperties, so edits to them in the file do not survive.
	 */
	public enum PropertyKey {
		LOG_LEVEL    	("800"),
		USER_NAME    	(""),
		USER_KEY    	(""),
		HOME_PASSWORD	(""),
		LISTENING_PORT  ("5551"),
		HOME_BROADCAST_PORT  ("5550"),
		SHARED_DIRECTORY	(System.getProperty("user.home") + "/renbezo"),
		USE_SPACES ("1", false),
		UUID  	(""), // The client uuid
		COMPUTER_NAME  (""),
		AUTO_RESUME_TIMEOUT  	("60000", false),
		COPY_ACK_TIMEOUT  		("120000", false),
		SERVER_ECHO_PERIOD  	("20000", false),
		ECHO_PERIOD  			("10000", false),
		CONNECT_MAX_PERIOD  	("120000", false), // Connect timeout period
		HOME_ECHO_PERIOD  		("2000", false),
		SERVER_IP				("relay.example", false),
		SERVER_UDP_PORT			("4183", false),
		ECHO_TIMEOUT  			("120000", false),
		SERVER_ECHO_TIMEOUT  	("61000", false),
		TICKET_EXPIRE_PERIOD  	("172800000", false),
		UDP_PORT  				("5555", false),
		UDP_TCP_MODE  			("0", false),
		UDP_UPLOAD_LIMIT		(String.valueOf(Integer.MAX_VALUE)),
		VERIFICATION_REFRESH_PERIOD  			("36000000", false);

		String defaultValue;
		boolean readFromFile = true;
		Observer observer;
		int intValue;
		boolean hasIntValue;

		PropertyKey(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		PropertyKey(String defaultValue, boolean readFromFile) {
			this.defaultValue = defaultValue;
			this.readFromFile = readFromFile;
		}

		public String get() {
			return properties.getProperty(toString());
		}

		/**
		 * Parses once and caches the result until the next set. If the stored text is missing or
		 * not an integer, the default is parsed instead, so an ECHO_PERIOD stored as abc yields
		 * 10000.
		 */
		public int getInt() {
			if (!hasIntValue) {
				try {
					String prop = properties.getProperty(toString());
					intValue = Integer.parseInt(prop);
				} catch (Exception e) {
					intValue = Integer.parseInt(defaultValue);
				}
				hasIntValue = true;
			}
			return intValue;
		}

		public void set(String value) {
			// Clears the cached integer so the next getInt reparses the new text. The observer
			// receives this key as the update argument, with a null Observable.
			hasIntValue = false;
			properties.setProperty(toString(), value);
			if (observer != null) observer.update(null, this);
		}

		public void setObserver(Observer observer) {
			this.observer = observer;
		}
	}

	public static final File FILES_DIR = getFilesDir();
	public static final String FRIENDS_FILE = "friends.xml";
	public static final String COPIES_FILE = "copies.xml";
	public static final String LOG_FILE = "renbezo.log";
	public static final String PROPERTIES_FILE = "properties.xml";
	public static final char SeparatorChar = '/';

	private static Properties properties;
	private static boolean isFirst;
	private static Logger logger;
	private static Executor executor;

	public static File getFilesDir() {
		// Code run from a jar has a location ending in .jar and keeps its files under user.home.
		// Otherwise, as when run from class directories, they go under user.dir.
		String jar = Application.class.getProtectionDomain().getCodeSource().getLocation().toString();
		File home = new File(jar.endsWith(".jar")? System.getProperty("user.home") : System.getProperty("user.dir"));

		File filesDir = new File(home, ".renbezo");
		if (!Utils.mkdirs(filesDir)) {
	    	logger().severe("Error create renbezo dir: " + filesDir);
			return null;
		}
		return filesDir;
	}

	public static boolean isFirstLaunch() {
		return isFirst;
	}

	public static File getRelativeFile(String relativePath) {
		return new File(FILES_DIR, relativePath);
	}

	public static void readProperties() {
		properties = new Properties();
		// A missing or unreadable file is ignored, leaving an empty table that the loop below
		// fills entirely with defaults.
		try {
			InputStream propertiesFile = new FileInputStream(getRelativeFile(Application.PROPERTIES_FILE));
			if (propertiesFile != null) properties.loadFromXML(propertiesFile);
		} catch (Exception  e) {
		}

		// Add missing properties
		boolean propertiesChanged = false;
		// On first launch UUID is absent, so it is stored here as its empty default and then
		// replaced just below by a random UUID, which also sets isFirst.
		for (PropertyKey key : PropertyKey.values()) {
			if (!key.readFromFile || !properties.containsKey(key.toString())) {
				properties.setProperty(key.toString(), key.defaultValue);
				propertiesChanged = true;
			}
		}

    	// Generate new UUID
		if (Utils.isEmpty(properties.getProperty(PropertyKey.UUID.toString()))) {
			properties.setProperty(PropertyKey.UUID.toString(), UUID.randomUUID().toString());
			propertiesChanged = true;
			isFirst = true;
		}

    	// Remove invalid computer user name
		if (!Utils.isEmpty(properties.getProperty(PropertyKey.USER_NAME.toString())) && !properties.getProperty(PropertyKey.USER_NAME.toString()).contains("@")) {
			properties.setProperty(PropertyKey.USER_NAME.toString(), "");
			propertiesChanged = true;
		}

    	// Generate computer name
		if (Utils.isEmpty(properties.getProperty(PropertyKey.COMPUTER_NAME.toString()))) {
			String name = System.getenv("HOSTNAME");
			if (name == null) name = System.getenv("COMPUTERNAME");
			if (name == null) try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
			}
			if (name == null) name = "unknown";
			properties.setProperty(PropertyKey.COMPUTER_NAME.toString(), name);
			propertiesChanged = true;
		}
		
		// Several keys have readFromFile false, so the loop above always sets propertiesChanged
		// and the file is rewritten on every call. Write errors are ignored.
		if (propertiesChanged) try {
			OutputStream propertiesFile = new FileOutputStream(getRelativeFile(Application.PROPERTIES_FILE));
			properties.storeToXML(propertiesFile, "");
		} catch (Exception e) {
		}
	}

	public static void saveProperties() {
		try {
			OutputStream propertiesFile = new FileOutputStream(getRelativeFile(Application.PROPERTIES_FILE));
			properties.storeToXML(propertiesFile, "");
		} catch (Exception e) {
		}
	}

	public static Logger logger() {
		// The logger is built once and reads LOG_LEVEL at that moment, so later LOG_LEVEL changes
		// do not alter its level.
		if (logger == null) {
			logger = Logger.getLogger("com.renbezo");
			logger.setLevel(Level.parse(PropertyKey.LOG_LEVEL.get()));
			logger.setUseParentHandlers(false);
			try {
				Handler consoleHandler = new ConsoleHandler();
				consoleHandler.setLevel(Level.ALL);
				logger.addHandler(consoleHandler);
				// Rotates through five files of at most 2000000 bytes each, using the console
				// formatter. If the file cannot be opened, the exception is swallowed and only
				// console output remains.
				Handler fileHandler = new FileHandler(getRelativeFile(Application.LOG_FILE).getAbsolutePath(), 2000000, 5);
				fileHandler.setFormatter(consoleHandler.getFormatter());
				fileHandler.setLevel(Level.ALL);
				logger.addHandler(fileHandler);
			} catch (Exception e2) {
			}
		}
		return logger;
	}

	public static Executor executor() {
		if (executor == null) {
			executor = Executors.newCachedThreadPool(); 
		}
		return executor;
	}

}
