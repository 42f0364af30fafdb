/*
 * Integration tests that drive the service's /hbase endpoints over HTTP against one embedded
 * cluster started by TestService, then check the effects directly through that cluster's
 * HBaseAdmin and test FileSystem. call answers a status code in element 0 and a body in element 1.
 * The helpers below build request bodies by string concatenation and wrap two common flows: a
 * snapshot kept in the cluster, and a FULL backup polled until it leaves RUNNING. Tests that make
 * tables use distinct names (b1, b2, ...), so they share the cluster in any order.
 */
package resources;

import static jaxrs.TestService.assertOk;
import static jaxrs.TestService.call;
import static jaxrs.TestService.count;
import static jaxrs.TestService.create;
import static jaxrs.TestService.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Guice;

import configuration.IConfiguration;
import jaxrs.TestService;
import valleDex.hbaseUtil;

public class HbaseResourceTest {
	/**
	 * Shared by every test and set once in start; both come from TestService.cluster, so the
	 * service must be started before they are read.
	 */
	private static HBaseAdmin admin;
	private static FileSystem fs;

	@BeforeClass
	public static void start() throws Exception {
		TestService.start();
		admin = TestService.cluster.getHBaseAdmin();
		fs = TestService.cluster.getTestFileSystem();
	}

	private static JsonObject json(String[] response) {
		// Fails the test unless assertOk accepts the response, then parses element 1, the body, as
		// one JSON object.
		assertOk(response);
		return new Gson().fromJson(response[1], JsonObject.class);
	}

	private static boolean snapshotListed(String name) throws Exception {
		// listSnapshots takes the name as a regular expression, so this is true when any snapshot
		// name matches it.
		return !admin.listSnapshots(name).isEmpty();
	}

	/** A snapshot in collect mode, which keeps it in the cluster; answers its name. */
	private static String snapshot(String table, File collect) throws Exception {
		// The collect file's parent goes in as jrDir and its own path as collectID, and the
		// answer's snapname field is returned.
		return json(call("POST", "/hbase/snapshot", "{\"table\":\"" + table + "\",\"staging\":\"/unused\",\"jrDir\":\""
				+ collect.getParent() + "\",\"collectID\":\"" + collect + "\"}")).get("snapname").getAsString();
	}

	private static String restoreReq(String snap, String from, String to, String extra) {
		// A null to omits toTablesNames, which restores in place; extra is appended raw before the
		// closing brace, so it must begin with a comma, e.g. restoreReq("s", "default:b6s", null,
		// ",\"overwrite\":true") gives
		// {"backupId":"s","fromTablesNames":["default:b6s"],"overwrite":true}.
		return "{\"backupId\":\"" + snap + "\",\"fromTablesNames\":[\"" + from + "\"]"
				+ (to == null ? "" : ",\"toTablesNames\":[\"" + to + "\"]") + extra + "}";
	}

	/** A FULL backup through the service, waited for; answers its id. */
	private static String fullBackup(String table, String staging) throws Exception {
		// The dobackup body is read as an array without a status check; its first element's
		// backupId names the job.
		JsonArray started = new Gson().fromJson(call("POST", "/hbase/dobackup",
				"{\"table\":\"" + table + "\",\"staging\":\"" + staging + "\",\"bkptype\":\"FULL\"}")[1], JsonArray.class);
		String id = started.get(0).getAsJsonObject().get("backupId").getAsString();
		String state = "RUNNING";
		// Polls every 500 ms for at most 120 rounds, about 60 s; a FAILED state, or one still
		// RUNNING at the end, fails the assertion below.
		for (int i = 0; i < 120 && state.equals("RUNNING"); i++) {
			Thread.sleep(500);
			state = json(call("GET", "/hbase/getstatus?backupid=" + id, null)).get("state").getAsString();
		}
		assertEquals("COMPLETE", state);
		return id;
	}

	@Test
	public void getdbAndGetRegion() throws Exception {
		admin.createNamespace(NamespaceDescriptor.create("b1").build());
		// The single split key "m" gives the table two regions, which is the 2 expected below.
		TestService.cluster.createTable(TableName.valueOf("b1:regions"), Bytes.toBytes("cf"),
				new byte[][] { Bytes.toBytes("m") });
		assertTrue(call("GET", "/hbase/getdb", null)[1].contains("\"nameAsString\":\"b1:regions\""));
		int regions = 0;
		// getRegion answers one list per table; Gson reads each as a List of maps whose toString
		// shows nameAsString=b1:regions, so only that table's list adds its size.
		for (Object table : new Gson().fromJson(call("GET", "/hbase/getRegion", null)[1], List.class)) {
			regions += table.toString().contains("nameAsString=b1:regions") ? ((List<?>) table).size() : 0;
		}
		assertEquals(2, regions);
	}

	@Test
	public void dobackupThenStatusAndProgress() throws Exception {
		create("b2", 5);
		String id = fullBackup("default:b2", "/b2");
		assertEquals("100", call("GET", "/hbase/getprogress?backupid=" + id, null)[1]);
		// A FULL image is stored at staging/namespace~qualifier/id, here /b2/default~b2/id.
		assertTrue(fs.exists(new Path("/b2/default~b2/" + id)));
		// deleteBackup takes the backup's image and record away
		hbaseUtil.instance(Guice.createInjector().getInstance(IConfiguration.class)).deleteBackup(id);
		assertFalse(fs.exists(new Path("/b2/default~b2/" + id)));
		// After deleteBackup the id is unknown, so the status call answers 500.
		assertEquals("500", call("GET", "/hbase/getstatus?backupid=" + id, null)[0]);
	}

	@Test
	public void dorestoresIntoAnotherTable() throws Exception {
		create("b3", 7);
		String id = fullBackup("default:b3", "/b3");
		assertOk(call("POST", "/hbase/dorestores", "{\"backupRootDir\":\"/b3/default~b3\",\"backupId\":\"" + id
				+ "\",\"fromTablesNames\":[\"default:b3\"],\"toTablesNames\":[\"default:b3_restored\"]}"));
		// create(name, n) writes n rows, so all 7 come back in the new table.
		assertEquals(7, count("b3_restored"));
	}

	@Test
	public void dataAndLogDirs() throws Exception {
		// getdatadir answers hbase.rootdir without scheme and authority, so both are stripped
		// before comparing.
		String root = Path.getPathWithoutSchemeAndAuthority(
				new Path(TestService.cluster.getConfiguration().get("hbase.rootdir"))).toString();
		assertEquals(root, call("GET", "/hbase/getdatadir", null)[1]);
		assertEquals(fs.getContentSummary(new Path(root, "data")).getLength(),
				Long.parseLong(call("GET", "/hbase/getdatadirsize", null)[1]));
		assertEquals(fs.getContentSummary(new Path(root, "oldWALs")).getLength(),
				Long.parseLong(call("GET", "/hbase/getlogdirsize", null)[1]));
	}

	@Test
	public void snapshotExportsToStaging() throws Exception {
		create("b5", 3);
		// Without collectID the snapshot is exported under the answered targetRootDir and is then
		// no longer listed in the cluster.
		JsonObject out = json(call("POST", "/hbase/snapshot", "{\"table\":\"b5\",\"staging\":\"/b5\"}"));
		String snap = out.get("snapname").getAsString();
		assertTrue(fs.exists(new Path(out.get("targetRootDir").getAsString(), ".hbase-snapshot/" + snap + "/.snapshotinfo")));
		assertFalse(snapshotListed(snap));
	}

	@Test
	public void snapshotWritesTheCollectFile() throws Exception {
		create("b5c", 3);
		// Only the directory is created here; the service writes the collect file.
		File collect = new File(Files.createTempDirectory("jr").toFile(), "collect");
		String snap = snapshot("b5c", collect);
		assertTrue(snapshotListed(snap));
		List<String> lines = Files.readAllLines(collect.toPath());
		assertTrue(lines.get(2).startsWith("%??HBASESNAP%"));
		// The third line ends with the .snapshotinfo path, then :namespace~table~snap, then | and
		// that file's size in bytes in the cluster's root.
		assertTrue(lines.get(2).endsWith("/.hbase-snapshot/" + snap + "/.snapshotinfo:default~b5c~" + snap + "|"
				+ fs.getFileStatus(new Path(TestService.cluster.getConfiguration().get("hbase.rootdir"),
						".hbase-snapshot/" + snap + "/.snapshotinfo")).getLen()));
	}

	@Test
	public void dosnaprestoresIntoAnotherTableAndRefusingOverwrite() throws Exception {
		create("b6", 4);
		File collect = new File(Files.createTempDirectory("jr").toFile(), "collect");
		String snap = snapshot("b6", collect);
		// The restore into a namespace this test never created brings back all 4 rows and consumes
		// the snapshot.
		assertOk(call("POST", "/hbase/dosnaprestores", restoreReq(snap, "default:b6", "b6new:copy", "")));
		assertEquals(4, count("b6new:copy"));
		assertFalse(snapshotListed(snap));
		// A fresh snapshot is needed since the first was consumed; b6new:copy now exists and
		// overwrite is not sent, so the service answers 500.
		snap = snapshot("b6", collect);
		String[] refused = call("POST", "/hbase/dosnaprestores", restoreReq(snap, "default:b6", "b6new:copy", ""));
		assertEquals("500", refused[0]);
		assertTrue(refused[1].contains("Overwrite option not selected"));
	}

	@Test
	public void dosnaprestoresInPlaceWithTheApiAndWithTheShell() throws Exception {
		create("b6s", 4);
		File collect = new File(Files.createTempDirectory("jr").toFile(), "collect");
		String snap = snapshot("b6s", collect);
		// put(table, from, to) adds rows from index from up to to, so the table holds 9 rows
		// before the in-place restore takes it back to 4.
		put("b6s", 4, 9);
		assertOk(call("POST", "/hbase/dosnaprestores", restoreReq(snap, "default:b6s", null, ",\"overwrite\":true")));
		assertEquals(4, count("b6s"));
		snap = snapshot("b6s", collect);
		put("b6s", 4, 6);
		assertOk(call("POST", "/hbase/dosnaprestores",
				restoreReq(snap, "default:b6s", null, ",\"overwrite\":true,\"useHBaseShell\":true")));
		assertEquals(4, count("b6s"));
	}

	/**
	 * The timeout makes a stuck shell or command fail the test instead of stalling the run.
	 */
	@Test(timeout = 120000)
	public void dosnaprestoresKeepsTheSnapshotWhenTheShellFails() throws Exception {
		create("b6f", 4);
		String snap = snapshot("b6f", new File(Files.createTempDirectory("jr").toFile(), "collect"));
		// restore_snapshot of the enabled table b6f fails in the shell
		String[] failed = call("POST", "/hbase/dosnaprestores", restoreReq(snap, "default:b6f_other", null, ",\"useHBaseShell\":true"));
		assertEquals("500", failed[0]);
		assertTrue(failed[1].contains("hbase shell failed with exit status 1"));
		// The failed shell restore leaves the snapshot listed, unlike the successful restores.
		assertTrue(snapshotListed(snap));
		// output beyond a pipe's buffer, then the exit status
		String[] outAnderr = new String[2];
		// RunOScommand answers the exit status and fills element 0 with stdout and element 1 with
		// stderr.
		assertEquals(3, hbaseUtil.RunOScommand("head -c 200000 /dev/zero | tr '\\0' x; echo e >&2; exit 3", outAnderr));
		assertEquals(200000, outAnderr[0].length());
		// Echo wrote "e" plus a newline; the newline is not kept.
		assertEquals("e", outAnderr[1]);
	}

	/** Rows after a time T in two WALs, both rolled into the root oldWALs: answers walplayer's input from T. */
	private static String walplayer(String table, String output, File jr) throws Exception {
		// Taken before the table exists and followed by a 10 ms sleep, so every row written below
		// has a later write time than the starttimestamp sent.
		long time = System.currentTimeMillis();
		Thread.sleep(10);
		create(table, 3);
		TestService.rollWals();
		put(table, 3, 8);
		TestService.rollWals();
		// The JSON is left without its closing brace so callers append "}" or more fields, such as
		// logCollectFile.
		return "{\"tablename\":\"default:" + table + "\",\"starttimestamp\":" + time + ",\"leastTime\":0,\"outputlocation\":\""
				+ output + "\",\"jrdir\":\"" + jr + "\",\"collectFile\":\"" + new File(jr, "collect") + "\"";
	}

	@Test
	public void walplayerWritesBulkOutputAndCollectFiles() throws Exception {
		File jr = Files.createTempDirectory("jr").toFile();
		String input = walplayer("b10", "/b10", jr);
		JsonObject answer = json(call("POST", "/hbase/walplayer", input + "}"));
		String backup = "/b10/default~b10/" + answer.get("snapname").getAsString();
		assertTrue(fs.exists(new Path(backup, "_SUCCESS")));
		String logCollect = answer.get("logCollectFile").getAsString();
		List<String> logs = Files.readAllLines(new File(logCollect).toPath());
		assertTrue(logs.size() > 2);
		// The WAL list starts in the cluster's oldWALs and ends under /b10/oldWALs, beside the
		// output.
		assertTrue(logs.get(0).contains("/oldWALs/") && logs.get(logs.size() - 1).contains("/b10/oldWALs/"));
		List<String> collect = Files.readAllLines(new File(jr, "collect").toPath());
		assertEquals("%??HBASESNAPINCR%" + backup + ":default~b10", collect.get(0));
		// _SUCCESS is empty, so its recorded size is 0.
		assertTrue(collect.contains("%??HBASESNAPINCR%" + backup + "/_SUCCESS:default~b10|0"));
		assertEquals(1, fs.listStatus(new Path(backup, "cf")).length);
		// the same call with the WAL list that it wrote
		assertOk(call("POST", "/hbase/walplayer", input + ",\"logCollectFile\":\"" + logCollect + "\"}"));
		// The replay from the written list lands in backup_0 under the same table dir, again with
		// one file under cf.
		assertEquals(1, fs.listStatus(new Path("/b10/default~b10/backup_0/cf")).length);
	}

	@Test
	public void doincrsnaprestoresLoadsTheWalplayerOutput() throws Exception {
		assertOk(call("POST", "/hbase/walplayer", walplayer("b7", "/b7", Files.createTempDirectory("jr").toFile()) + "}"));
		// An empty target, so the count below is only what the restore loads.
		create("b7_target", 0);
		assertOk(call("POST", "/hbase/doincrsnaprestores",
				"{\"backupRootDir\":\"/b7\",\"fromTablesNames\":[\"default:b7\"],\"toTablesNames\":[\"default:b7_target\"]}"));
		// 3 created rows plus 5 put rows (3 to 8), all written after the start time, give 8.
		assertEquals(8, count("b7_target"));
	}

	@Test
	public void deleteSnapAndGetDosnaprestores() throws Exception {
		create("b8", 2);
		File collect = new File(Files.createTempDirectory("jr").toFile(), "collect");
		String snap = snapshot("b8", collect);
		assertOk(call("GET", "/hbase/deleteSnap?snapID=" + snap, null));
		assertFalse(snapshotListed(snap));
		snap = snapshot("b8", collect);
		// a GET with the snapshot name as its body, which HttpURLConnection does not send
		Socket socket = new Socket("localhost", TestService.port);
		OutputStream out = socket.getOutputStream();
		// Content-Length is the name's char count, equal to its byte count for an ASCII name;
		// Connection: close lets the server end the exchange.
		out.write(("GET /hbase/dosnaprestores HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/plain\r\n"
				+ "Content-Length: " + snap.length() + "\r\nConnection: close\r\n\r\n" + snap).getBytes());
		InputStream in = socket.getInputStream();
		// Only the status line is read; the restore by GET body also leaves the snapshot unlisted.
		assertEquals("HTTP/1.1 200 OK", new Scanner(in).nextLine());
		socket.close();
		assertFalse(snapshotListed(snap));
	}

	@Test
	public void flushAllWritesStoreFiles() throws Exception {
		create("b9", 3);
		assertOk(call("GET", "/hbase/flushAll", null));
		// Rows from create sit in the memstore until flushed, so a store file in the first store
		// of b9's first region shows the flush reached it.
		assertTrue(TestService.cluster.getHBaseCluster().getRegions(TableName.valueOf("b9")).get(0).getStores().get(0)
				.getStorefilesCount() > 0);
	}
}
