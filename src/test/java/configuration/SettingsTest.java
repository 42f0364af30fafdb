/*
 * Tests the settings stack in three parts: a real util.properties read through a Guice-built
 * UtilConfig, PropertiesConfigSource parsing and lists, and CompositeConfigSource priority and
 * writes.
 */
package configuration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.google.inject.Guice;

public class SettingsTest {

	/** A UtilConfig over a util.properties with the given lines, as the service builds it. */
	private static UtilConfig config(String lines) throws Exception {
		File dir = Files.createTempDirectory("settings").toFile();
		FileWriter out = new FileWriter(new File(dir, "util.properties"));
		out.write(lines);
		out.close();
		// The earlier value is saved so the finally block can restore it, leaving other tests in
		// the same JVM with their own setting.
		String before = System.getProperty("cvutil.config.file");
		System.setProperty("cvutil.config.file", dir.getAbsolutePath());
		try {
			// A new injector builds the UtilConfig while the property still points at the temp
			// folder.
			return Guice.createInjector().getInstance(UtilConfig.class);
		} finally {
			if (before == null) {
				System.clearProperty("cvutil.config.file");
			} else {
				System.setProperty("cvutil.config.file", before);
			}
		}
	}

	private static PropertiesConfigSource source(String lines) {
		PropertiesConfigSource source = new PropertiesConfigSource();
		for (String line : lines.split("\n")) {
			// set bypasses intialize, so no file is read. Each line needs text on both sides of
			// "=", so "items=a, b,,c" stores key items with value "a, b,,c".
			source.set(line.split("=")[0], line.split("=")[1]);
		}
		return source;
	}

	@Test
	public void utilConfigReadsTheFileAndDefaultsForAbsentOrUnparsableKeys() throws Exception {
		UtilConfig config = config("util.hadoop.user=alice\nutil.hbase.backup.waitcount=many\n");
		assertEquals("alice", config.getHadoopUser());
		assertEquals("/etc/hbase/conf", config.getHbaseConfig());
		assertEquals(10, config.getRetryCount());
	}

	@Test
	public void typedValuesListsAndSet() throws Exception {
		PropertiesConfigSource source = source("n=7\nflag=yes\nitems=a, b,,c");
		assertEquals(7L, source.get("n", 1L));
		// "yes" is neither true nor false, so the default true comes back.
		assertEquals(true, source.get("flag", true));
		assertEquals(Arrays.asList("a", "b", "c"), source.getList("items"));
		assertEquals(Collections.emptyList(), source.getList("absent"));
		source.set("n", "8");
		assertEquals(8, source.get("n", 1));
	}

	@Test
	public void compositeTakesTheFirstHolderAndWritesToTheFirst() throws Exception {
		PropertiesConfigSource first = source("a=1");
		PropertiesConfigSource second = source("a=2\nb=3");
		CompositeConfigSource composite = new CompositeConfigSource(first, second);
		// Both sources hold a, and the first one wins.
		assertEquals("1", composite.get("a"));
		assertEquals(3, composite.get("b", 0));
		composite.set("b", "4");
		// The write lands in the first source, which then holds b and shadows the 3 in the second.
		assertEquals("4", first.get("b"));
		assertEquals(4, composite.get("b", 0));
	}
}
