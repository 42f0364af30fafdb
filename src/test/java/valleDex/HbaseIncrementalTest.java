/*
 * Runs HbaseIncremental's command-line main on the embedded cluster and checks that it replays
 * only WAL edits written after --time into bulk-load output, by loading that output into a new
 * table and counting rows.
 */
package valleDex;

import static jaxrs.TestService.count;
import static jaxrs.TestService.create;
import static jaxrs.TestService.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.junit.Test;

import jaxrs.TestService;
import stubs.LocalCluster;

public class HbaseIncrementalTest {

	@Test
	public void mainReplaysTheWalsNewerThanTimeIntoBulkOutput() throws Exception {
		TestService.start();
		HBaseTestingUtility cluster = TestService.cluster;
		// the main reads /etc/hbase/conf
		LocalCluster.writeSiteFiles(cluster.getConfiguration(), new File("/etc/hadoop/conf"), new File("/etc/hbase/conf"));
		create("c1", 4);
		// Taken after the 4 created rows, with a 10 ms gap, so they fall before the cutoff.
		long time = System.currentTimeMillis();
		Thread.sleep(10);
		TestService.rollWals();
		put("c1", 4, 7);
		TestService.rollWals();
		put("c1", 7, 10);
		TestService.rollWals();
		String oldWALs = new Path(cluster.getConfiguration().get("hbase.rootdir"), "oldWALs").toString();
		HbaseIncremental.main(new String[] { "--TableName=default:c1", "--time=" + time, "--output=/c1out",
				"--oldWAL=" + oldWALs });
		assertTrue(cluster.getTestFileSystem().exists(new Path("/c1out/_SUCCESS")));
		cluster.createTable(TableName.valueOf("c1_copy"), "cf");
		// LoadIncrementalHFiles.run answers 0 on success.
		assertEquals(0, new LoadIncrementalHFiles(cluster.getConfiguration()).run(new String[] { "/c1out", "c1_copy" }));
		// Only the rows put from 4 to 7 and from 7 to 10 are newer than time: 3 + 3 = 6.
		assertEquals(6, count("c1_copy"));
	}
}
