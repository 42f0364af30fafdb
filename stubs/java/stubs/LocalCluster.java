/*
 * Stand-in for the Hadoop/HBase cluster node that the service runs on: real Apache HDFS and
 * HBase 1.4, started in one JVM with HBaseTestingUtility (one datanode on rack /rack1, ZooKeeper,
 * a master and a region server; MapReduce runs local). It writes the whole effective
 * configuration into core-site.xml and hdfs-site.xml of the Hadoop config folder and into
 * hbase-site.xml of the HBase one, then runs until stopped.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;

public class LocalCluster {
	private static final String STAGING = "/tmp/hadoop/mapred/staging";

	/** Usage: LocalCluster [hadoopConfDir [hbaseConfDir]], by default /etc/hadoop/conf and /etc/hbase/conf. */
	public static void main(String[] args) throws Exception {
		final HBaseTestingUtility util = start(new File(args.length > 0 ? args[0] : "/etc/hadoop/conf"),
				new File(args.length > 1 ? args[1] : "/etc/hbase/conf"));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					util.shutdownMiniCluster();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		System.out.println("Cluster is up: " + util.getConfiguration().get("hbase.rootdir"));
		Thread.currentThread().join();
	}

	public static HBaseTestingUtility start(File hadoopConfDir, File hbaseConfDir) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		conf.setBoolean("dfs.namenode.acls.enabled", true);
		conf.setInt("dfs.replication", 1);
		// MapReduce jobs run in-process here, not on YARN as on a node.
		conf.set("mapreduce.framework.name", "local");
		conf.set("mapreduce.jobtracker.staging.root.dir", STAGING);
		// A port of -1 turns off the master and region server web UIs, which a real node serves.
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.info.port", -1);
		conf.setBoolean("hbase.filesystem.reorder.blocks", false);
		conf.set("hbase.security.authentication", "simple");
		HBaseTestingUtility util = new HBaseTestingUtility(conf);
		util.startMiniDFSCluster(1, new String[] { "/rack1" }, null);
		util.startMiniZKCluster();
		util.startMiniHBaseCluster(1, 1);
		// world-writable scratch folders, as on a node: MapReduce staging and HBase's tmp dir
		FileSystem fs = util.getTestFileSystem();
		for (String dir : new String[] { "/tmp", "/tmp/hadoop", "/tmp/hadoop/mapred", STAGING }) {
			fs.mkdirs(new Path(dir));
			fs.setPermission(new Path(dir), new FsPermission((short) 01777));
		}
		writeSiteFiles(util.getConfiguration(), hadoopConfDir, hbaseConfDir);
		return util;
	}

	public static void writeSiteFiles(Configuration conf, File hadoopConfDir, File hbaseConfDir) throws Exception {
		write(conf, new File(hadoopConfDir, "core-site.xml"));
		write(conf, new File(hadoopConfDir, "hdfs-site.xml"));
		write(conf, new File(hbaseConfDir, "hbase-site.xml"));
	}

	private static void write(Configuration conf, File file) throws Exception {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			conf.writeXml(out);
		} finally {
			out.close();
		}
	}
}
