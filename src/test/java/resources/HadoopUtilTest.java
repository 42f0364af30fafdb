/*
 * End-to-end tests for the HDFS endpoints against the shared TestService cluster. Each test writes
 * files under its own top folder, calls the service over HTTP (or GSONGet directly for the listing
 * rules), and checks the result on the cluster's own file system.
 */
package resources;

import static jaxrs.TestService.assertOk;
import static jaxrs.TestService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.github.gbraccialli.hdfs.DirectoryContentsUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import inputs.HDFSInput;
import inputs.PathInfo;
import jaxrs.TestService;
import stubs.LocalCluster;

public class HadoopUtilTest {
	/**
	 * The cluster's file system, used to set up files and to check results outside the service.
	 */
	private static FileSystem fs;

	@BeforeClass
	public static void start() throws Exception {
		TestService.start();
		fs = TestService.cluster.getTestFileSystem();
	}

	private static void write(String path, int bytes) throws Exception {
		FSDataOutputStream out = fs.create(new Path(path));
		// Zero bytes; only the length matters for the size checks.
		out.write(new byte[bytes]);
		out.close();
	}

	private static String read(String path) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The true argument closes both streams after the copy.
		IOUtils.copyBytes(fs.open(new Path(path)), bytes, 4096, true);
		return bytes.toString();
	}

	@Test
	public void helloAnswersData() throws Exception {
		assertEquals("{\"data\":\"ABCD\"}", call("GET", "/hadoop/hello.json", null)[1]);
	}

	@Test
	public void failureAnswers500WithErrorJson() throws Exception {
		// getFileStatus fails on the missing path, and the service answers 500 with an error JSON
		// that names the path.
		String[] response = call("GET", "/hadoop/getrack?path=/no/such/file", null);
		assertEquals("500", response[0]);
		JsonObject error = new Gson().fromJson(response[1], JsonObject.class);
		assertTrue(error.get("isError").getAsBoolean());
		assertTrue(error.get("error").getAsString().contains("/no/such/file"));
		// a web exception keeps its own status, with the same JSON
		response = call("GET", "/hadoop/no-such-resource", null);
		assertEquals("404", response[0]);
		assertTrue(new Gson().fromJson(response[1], JsonObject.class).get("isError").getAsBoolean());
	}

	@Test
	public void hdfsListsTheTreeWithSizes() throws Exception {
		write("/h2/a/f1", 30);
		write("/h2/f2", 12);
		String[] response = call("POST", "/hadoop/hdfs", "{\"path\":\"/h2\",\"confDir\":\""
				+ new File(TestService.CONF, "hadoop").getAbsolutePath() + "\"}");
		assertOk(response);
		PathInfo root = new Gson().fromJson(response[1], PathInfo.class);
		// 30 + 12 = 42, the content summary of /h2.
		assertEquals(42, root.getSize());
		assertEquals(2, root.getChildren().size());
		// The listing comes back in name order, so folder a comes before f2 and its one file f1
		// has 30 bytes.
		assertEquals(30, root.getChildren().get(0).getChildren().get(0).getSize());
		// /hdfs2 lists / with the defaults, which read /etc/hadoop/conf
		LocalCluster.writeSiteFiles(TestService.cluster.getConfiguration(), new File("/etc/hadoop/conf"),
				new File("/etc/hbase/conf"));
		assertTrue(call("GET", "/hadoop/hdfs2", null)[1].contains("\"path\":\"/h2/a/f1\""));
	}

	/**
	 * Collects paths depth first, parents before children. Files and depth-cut folders have null
	 * children.
	 */
	private static List<String> paths(PathInfo info, List<String> into) {
		into.add(info.getPath());
		if (info.getChildren() != null) {
			for (PathInfo child : info.getChildren()) {
				paths(child, into);
			}
		}
		return into;
	}

	@Test
	public void listingRules() throws Exception {
		write("/rules/big", 500);
		write("/rules/small", 5);
		write("/rules/d1/f", 100);
		write("/rules/d1/d2/f", 100);
		write("/rules/d1/d2/d3/f", 100);
		write("/rules/skip/f", 100);
		HDFSInput input = new HDFSInput();
		input.setConfDir(new File(TestService.CONF, "hadoop").getAbsolutePath());
		input.setPath("/rules");
		PathInfo all = DirectoryContentsUtils.GSONGet(input);
		// 500 + 5 + 4 × 100 = 905.
		assertEquals(905, all.getSize());
		// The 11 paths are the root, big, small, d1, d1/f, d1/d2, d1/d2/f, d1/d2/d3, d1/d2/d3/f,
		// skip and skip/f.
		assertEquals(11, paths(all, new ArrayList<String>()).size());
		input.setMaxLevelThreshold(2);
		input.setMinSizeThreshold(50);
		input.setExcludeList(Arrays.asList("/rules/skip"));
		// Tracing the filters: small (5 < 50) is dropped and skip is excluded. d1 at level 1 is
		// listed. d1/d2 at level 2 keeps its size of 200 but gets no children, and d1/f (100) is
		// kept.
		assertEquals(Arrays.asList("/rules", "/rules/big", "/rules/d1", "/rules/d1/d2", "/rules/d1/f"),
				paths(DirectoryContentsUtils.GSONGet(input), new ArrayList<String>()));
		input.setShowFiles(false);
		PathInfo folders = DirectoryContentsUtils.GSONGet(input);
		// Files are skipped before the size filter. d1 still reports 300, because a folder's size
		// comes from the content summary, which counts files.
		assertEquals(Arrays.asList("/rules", "/rules/d1", "/rules/d1/d2"), paths(folders, new ArrayList<String>()));
		assertEquals(300, folders.getChildren().get(0).getSize());
	}

	@Test
	public void getrackNamesTheRack() throws Exception {
		write("/h3/f", 10);
		// The POST body and the GET query give the same answer; the one-rack test cluster yields a
		// single rack.
		assertEquals("/rack1", call("POST", "/hadoop/getrack", "{\"path\":\"/h3/f\"}")[1]);
		assertEquals("/rack1", call("GET", "/hadoop/getrack?path=/h3/f", null)[1]);
	}

	@Test
	public void concatJoinsPartsInNameOrder() throws Exception {
		for (String part : new String[] { "p-2", "p-1", "p-3" }) {
			FSDataOutputStream out = fs.create(new Path("/h4/" + part));
			out.write(part.getBytes());
			out.close();
		}
		// The parts were written as p-2, p-1, p-3 but join in name order. The folder is left
		// empty, since concat removed the other parts and the first one was moved.
		assertOk(call("POST", "/hadoop/concat", "{\"partFilePath\":\"/h4\",\"finalPath\":\"/h4out/all\"}"));
		assertEquals("p-1p-2p-3", read("/h4out/all"));
		assertEquals(0, fs.listStatus(new Path("/h4")).length);
		write("/h4e/p-1", 3);
		write("/h4e/p-2", 4);
		// A glob with the copy branch; the output holds 3 + 4 = 7 bytes.
		assertOk(call("POST", "/hadoop/concat",
				"{\"partFilePath\":\"/h4e/p-*\",\"finalPath\":\"/h4out/enc\",\"encryptZoneDestination\":true}"));
		assertEquals(7, fs.getFileStatus(new Path("/h4out/enc")).getLen());
	}

	@Test
	public void setattrsAppliesOwnerGroupPermissionAndTimes() throws Exception {
		write("/h5/f", 10);
		assertOk(call("POST", "/hadoop/setattrs", "{\"path\":\"/h5/f\",\"owner\":\"alice\",\"group\":\"staff\","
				+ "\"permission\":\"640\",\"modificationTime\":1500000000000}"));
		FileStatus status = fs.getFileStatus(new Path("/h5/f"));
		assertEquals("alice:staff:rw-r-----:1500000000000", status.getOwner() + ":" + status.getGroup() + ":"
				+ status.getPermission() + ":" + status.getModificationTime());
	}

	@Test
	public void deletefilesOnBothResources() throws Exception {
		write("/h6/a/f", 1);
		write("/h6/b", 1);
		assertOk(call("POST", "/hadoop/deletefiles", "{\"path\":\"/h6/b\"}"));
		// A non-empty folder without recurse fails with 500; with recurse it is removed.
		assertEquals("500", call("POST", "/hbase/deletefiles", "{\"path\":\"/h6/a\",\"recurse\":false}")[0]);
		assertOk(call("POST", "/hbase/deletefiles", "{\"path\":\"/h6/a\",\"recurse\":true}"));
		// /h6 is empty: /hadoop/deletefiles removed b and /hbase/deletefiles removed a.
		assertEquals(0, fs.listStatus(new Path("/h6")).length);
	}

	@Test
	public void setaclThenGetacl() throws Exception {
		write("/h7/f", 1);
		assertOk(call("POST", "/hadoop/setacl", "{\"path\":\"/h7/f\",\"aclSpec\":"
				+ "\"user::rw-,user:alice:r--,group::r--,group:staff:rw-,other::---\"}"));
		// As this assertion shows, the answer lists the named entries and group:: but not user::
		// or other::.
		assertEquals("user:alice:r--,group::r--,group:staff:rw-", call("POST", "/hadoop/getacl", "{\"path\":\"/h7/f\"}")[1]);
		assertFalse(fs.getAclStatus(new Path("/h7/f")).getEntries().isEmpty());
	}
}
