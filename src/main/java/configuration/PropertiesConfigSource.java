/*
 * Keeps the keys in one Properties object that intialize fills from the file and set changes in
 * memory only. Every typed read goes through get(key), which trims the text, and then parses it.
 * intialize must run before gets can see the file's keys.
 */
package configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings from util.properties in the folder that the system property cvutil.config.file names
 * (the folder that also holds cvhadooplog4j.properties). With no property or no file it holds no
 * keys. A typed get gives its default when the key is absent or its value does not parse.
 */
public class PropertiesConfigSource implements IConfigSource {
	/**
	 * Names the folder, not the file itself.
	 */
	public static final String CONFIG_DIR_PROPERTY = "cvutil.config.file";
	public static final String FILE_NAME = "util.properties";

	private static final Logger logger = Logger.getLogger(PropertiesConfigSource.class);
	private final Properties properties = new Properties();

	@Override
	public void intialize() {
		String dir = System.getProperty(CONFIG_DIR_PROPERTY);
		if (dir == null) {
			logger.info("No " + CONFIG_DIR_PROPERTY + " set, using the defaults");
			return;
		}
		File file = new File(dir, FILE_NAME);
		if (!file.exists()) {
			logger.info(file.getAbsolutePath() + " not found, using the defaults");
			return;
		}
		// The stream is closed either way. A read error becomes an unchecked
		// IllegalStateException, unlike a missing property or file, which only logs.
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
			logger.info("Loaded " + file.getAbsolutePath());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file.getAbsolutePath(), e);
		}
	}

	@Override
	public int size() {
		return properties.size();
	}

	@Override
	public boolean isEmpty() {
		return properties.isEmpty();
	}

	@Override
	public boolean contains(String key) {
		return properties.containsKey(key);
	}

	@Override
	public String get(String key) {
		String value = properties.getProperty(key);
		// Values are trimmed, so "n=  7 " reads as "7".
		return value == null ? null : value.trim();
	}

	@Override
	public String get(String key, String defaultValue) {
		String value = get(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public boolean get(String key, boolean defaultValue) {
		String value = get(key);
		// Only "true" or "false", in any case, counts as a value; "yes" gives the default.
		if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
			return Boolean.parseBoolean(value);
		}
		return defaultValue;
	}

	@Override
	public Class<?> get(String key, Class<?> defaultValue) {
		String value = get(key);
		try {
			// The value is a class name loaded with Class.forName. An unknown name gives the
			// default.
			return value == null ? defaultValue : Class.forName(value);
		} catch (ClassNotFoundException e) {
			return defaultValue;
		}
	}

	@Override
	public <T extends Enum<T>> T get(String key, T defaultValue) {
		String value = get(key);
		try {
			// The constant is looked up in the default's enum type, so the default must be
			// non-null. Names match case-sensitively, and an unknown name gives the default.
			return value == null ? defaultValue : Enum.valueOf(defaultValue.getDeclaringClass(), value);
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	@Override
	public int get(String key, int defaultValue) {
		try {
			// Integer.parseInt(null) throws NumberFormatException, so an absent key and a value
			// like "many" both fall to the default through this one catch.
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public long get(String key, long defaultValue) {
		try {
			return Long.parseLong(get(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public float get(String key, float defaultValue) {
		try {
			return Float.parseFloat(get(key));
		} catch (NumberFormatException | NullPointerException e) {
			return defaultValue;
		}
	}

	@Override
	public double get(String key, double defaultValue) {
		try {
			return Double.parseDouble(get(key));
		} catch (NumberFormatException | NullPointerException e) {
			return defaultValue;
		}
	}

	@Override
	public List<String> getList(String key) {
		return getList(key, Collections.<String>emptyList());
	}

	@Override
	public List<String> getList(String key, List<String> defaultList) {
		String value = get(key);
		if (value == null) {
			return defaultList;
		}
		List<String> list = new ArrayList<String>();
		// Items are trimmed and empty ones dropped, so "a, b,,c" gives [a, b, c]. A present but
		// blank value gives an empty list, not the default.
		for (String item : value.split(",")) {
			if (!item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		return list;
	}

	@Override
	public void set(String key, String value) {
		properties.setProperty(key, value);
	}
}
