/*
 * Test harness shared by the test classes. start builds a local HBase and HDFS cluster once
 * through LocalCluster, writes the util.properties that points the service at that cluster's site
 * folders, sets the property, and runs the service in an embedded Jetty behind the Guice filter.
 * call sends HTTP requests to it, while put, create, count and rollWals act on the cluster
 * directly. start must run first, since every other method reads cluster or port.
 */
package jaxrs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Assert;

import com.google.inject.servlet.GuiceFilter;

import stubs.LocalCluster;

/**
 * One cluster and one service for the whole test run: the cluster from the launcher's code, its
 * site files and a util.properties in target/test-conf, the service as web.xml joins it.
 */
public final class TestService {
	/**
	 * A relative folder, so it resolves against the working directory.
	 */
	public static final File CONF = new File("target/test-conf");
	public static HBaseTestingUtility cluster;
	public static int port;

	public static synchronized void start() throws Exception {
		// Synchronized with a null check, so each test class can call start and only the first
		// call builds anything.
		if (cluster != null) {
			return;
		}
		cluster = LocalCluster.start(new File(CONF, "hadoop"), new File(CONF, "hbase"));
		// The file is written and the property set before the server starts.
		FileWriter out = new FileWriter(new File(CONF, "util.properties"));
		out.write("util.hadoop.config=" + new File(CONF, "hadoop").getAbsolutePath() + "\n"
				+ "util.hbase.config=" + new File(CONF, "hbase").getAbsolutePath() + "\n");
		out.close();
		System.setProperty("cvutil.config.file", CONF.getAbsolutePath());
		// Port 0 lets Jetty pick a free port; the real port is read after start.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addEventListener(new GuiceServletConfig());
		context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
		port = server.getURI().getPort();
	}

	/** Sends a request with a JSON body (or none) and answers { status, body }. */
	public static String[] call(String method, String path, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream body = connection.getOutputStream();
			body.write(json.getBytes("UTF-8"));
			body.close();
		}
		int status = connection.getResponseCode();
		// A status of 400 or more has its body on the error stream, which can be null, so the loop
		// checks for that.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; in != null && (b = in.read()) != -1;) {
			bytes.write(b);
		}
		return new String[] { String.valueOf(status), bytes.toString("UTF-8") };
	}

	/** Fails with the body as its message unless the status is 200. */
	public static void assertOk(String[] response) {
		// The status is compared as text, and the body is the failure message, so a failing test
		// shows the service's error JSON.
		Assert.assertEquals(response[1], "200", response[0]);
	}

	/** Rows row<from> .. row<to - 1> in family cf. */
	public static void put(String table, int from, int to) throws Exception {
		Table t = cluster.getConnection().getTable(TableName.valueOf(table));
		for (int i = from; i < to; i++) {
			// Row keys are zero-padded, as in "row0007", so their byte order matches numeric order
			// below 10000. The value is i as four bytes.
			t.put(new Put(Bytes.toBytes(String.format("row%04d", i))).addColumn(Bytes.toBytes("cf"),
					Bytes.toBytes("q"), Bytes.toBytes(i)));
		}
		t.close();
	}

	public static Table create(String table, int rows) throws Exception {
		Table t = cluster.createTable(TableName.valueOf(table), "cf");
		put(table, 0, rows);
		return t;
	}

	/** Flushes every table, rolls the WAL and waits until the new WAL is the only one left in WALs/. */
	public static void rollWals() throws Exception {
		// The time is taken before anything rolls, so only a WAL created afterwards can satisfy
		// the wait.
		long before = System.currentTimeMillis();
		HBaseAdmin admin = cluster.getHBaseAdmin();
		for (TableName table : admin.listTableNames()) {
			// Flushing every table, including the namespace table, moves memstore edits into store
			// files, so the old WALs are no longer needed and can leave WALs/.
			admin.flush(table);
		}
		admin.flush(TableName.NAMESPACE_TABLE_NAME);
		for (ServerName server : admin.getClusterStatus().getServers()) {
			admin.rollWALWriter(server);
		}
		// Polls up to 300 times, 100 ms apart, which is about 30 seconds in all.
		for (int i = 0; i < 300; i++) {
			List<Long> wals = new ArrayList<Long>();
			RemoteIterator<LocatedFileStatus> files = cluster.getTestFileSystem().listFiles(
					new Path(cluster.getConfiguration().get("hbase.rootdir"), "WALs"), true);
			while (files.hasNext()) {
				String name = files.next().getPath().getName();
				// Meta WALs are ignored. The text after a WAL name's last dot is parsed as a
				// number and compared with the start time in milliseconds.
				if (!name.endsWith(".meta")) {
					wals.add(Long.parseLong(name.substring(name.lastIndexOf('.') + 1)));
				}
			}
			// Done only when exactly one regular WAL remains and it is newer than the start.
			if (wals.size() == 1 && wals.get(0) > before) {
				return;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("the WAL did not roll");
	}

	public static int count(String table) throws Exception {
		return cluster.countRows(TableName.valueOf(table));
	}
}
