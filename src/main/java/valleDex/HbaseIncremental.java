/*
 * Replays HBase write-ahead log (WAL) files through WALPlayer to build an incremental backup of
 * one table as bulk-load output in HDFS. main is a command-line path: it loads cluster config from
 * /etc, selects WALs under a given directory whose numeric name suffix is later than --time, and
 * replays them. ProcessLogs needs the static configuration and globalconfig set first. It copies
 * live WALs aside, gathers or reuses a ';'-separated WAL list, and runs WALPlayer into a per-table
 * backup directory. It then checks for _SUCCESS and has generateCollects list the output through
 * WriteData.
 */
package valleDex;

import com.github.gbraccialli.hdfs.DirectoryContentsUtils;

import configuration.IConfiguration;
import configuration.PropertiesConfigSource;
import configuration.UtilConfig;

import inputs.HbaseIncrInput;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.mapreduce.WALPlayer;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.security.SaslRpcServer;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import output.snapoutput;

public class HbaseIncremental {

	/**
	 * HBase config files that main adds from /etc/hbase/conf, each only if it exists there.
	 */
	private static final String[] HBASE_CONFIG = { "hbase-policy.xml","hbase-site.xml", "hbase-default.xml" };
	private static final String[] HADOOP_CONF_FILES = {"core-site.xml",	"hdfs-site.xml"};

	public static final String DATA_MANIFEST_NAME = "data.manifest";
	private static Logger log = org.apache.log4j.Logger.getLogger(HbaseIncremental.class);

	public static Boolean writeData = false;

	/**
	 * Must be assigned before ProcessLogs runs: every DirectoryContentsUtils.instance call and the
	 * HBase user lookups read it.
	 */
	public static IConfiguration globalconfig;

	/**
	 * Must be assigned before ProcessLogs and must contain hbase.rootdir; ProcessLogs writes its
	 * run-specific keys into this shared object.
	 */
	public static Configuration configuration;

	/**
	 * When this key is set, WALPlayer writes bulk-load files to that directory instead of applying
	 * edits to the live table.
	 */
	private static String bulkOutputConfKey = "wal.bulk.output";

	public static void main(String[] args) throws Exception {

		// The system property cvutil.config.file must name the directory that holds
		// cvhadooplog4j.properties.
		PropertyConfigurator.configure(
				Paths.get(System.getProperty("cvutil.config.file"),
						"cvhadooplog4j.properties").toAbsolutePath()
						.toString());

		Boolean writeData = false;
		String tableName = null;
		// Default of 0 means that without --time every WAL with a numeric suffix is selected.
		Long startTimeStamp = new Long(0);
		String outputLocation = null;
		String oldWALs = null;

		for (String arg : args) {
			if (arg.startsWith("--writeMeta")) {
				writeData = true;
			} else if (arg.startsWith("--TableName=")) {
				// The value is taken up to the next '=', so --TableName=ns:t1 gives "ns:t1".
				tableName = arg.split("=")[1];
			} else if (arg.startsWith("--time=")) {
				System.out.println(arg);
				System.out.println(arg.split("=")[1]);
				startTimeStamp = Long.parseLong(arg.split("=")[1]);
			} else if (arg.startsWith("--output=")) {
				outputLocation = arg.split("=")[1];
			} else if (arg.startsWith("--oldWAL=")) {
				oldWALs = arg.split("=")[1];
			}
		}

		System.out.println("Getting driver meta data");

		Configuration conf = new Configuration();
		System.setProperty("HBASE_USER_NAME", "hbase");

		String hbaseConfigDir = "/etc/hbase/conf";
		for (String file : HBASE_CONFIG) {
			File f = new File(hbaseConfigDir, file);
			if (f.exists()) {
				conf.addResource(new Path(f.getAbsolutePath()));
			}
		}
		String hadoopConfDir = "/etc/hadoop/conf";
		String file = "mapred-site.xml";
		File f = new File(hadoopConfDir, file);
		if (f.exists()) {
			conf.addResource(new Path(f.getAbsolutePath()));
		}

		try {
			// Builds a remote user "hbase" with simple authentication and wraps it as an HBase
			// User; any failure is rethrown and stops the run.
			SaslRpcServer.AuthMethod authmethod = SaslRpcServer.AuthMethod.SIMPLE;
			UserGroupInformation ugi = UserGroupInformation.createRemoteUser(
					"hbase", authmethod);
			if (UserGroupInformation.isSecurityEnabled()) {
				System.out.println("Login enabled");
			}
			User.create(ugi);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex);
		}

		UtilConfig globalconfig = new UtilConfig(new PropertiesConfigSource());

		System.setProperty("HADOOP_USER_NAME", "hbase");

		System.out.println("Starting the WAL player");
		
		Tool player = new WALPlayer(conf);
		player.setConf(conf);
		TableName tbl = TableName.valueOf(tableName);
		conf.set(bulkOutputConfKey, outputLocation);
		conf.set("wal.input.separator", ";");
		conf.set("hbase.fs.tmp.dir", "/tmp");

		DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils
				.instance(globalconfig);

		// --oldWAL must be given: the directory is listed recursively and every file in it is
		// examined.
		Path oldWAL = new Path(oldWALs);
		RemoteIterator<LocatedFileStatus> fileStatusListIterator = hdfsDirUtil
				.getFsObj().listFiles(oldWAL, true);
		String walList = "";
		Boolean first = true;
		System.out.println("TimeStamp [ " + startTimeStamp + "]");
		System.out.println("OLDWal [ " + oldWALs);
		while (fileStatusListIterator.hasNext()) {
			LocatedFileStatus fileStatus = fileStatusListIterator.next();
			// Extension is the text after the last dot, e.g. "wal.1234" gives "1234"; a name
			// without a dot yields the whole name, since lastIndexOf returns -1.
			String extension = fileStatus.getPath().getName()
					.substring(fileStatus.getPath().getName().lastIndexOf(".") + 1);
			if (extension.matches("[0-9]*")) {
				Long timestamp = Long.parseLong(fileStatus.getPath().getName()
						.substring(fileStatus.getPath().getName().lastIndexOf(".") + 1));
				// Strictly newer than --time, so a WAL whose suffix equals the start time is
				// skipped.
				if (timestamp > startTimeStamp) {
					if (!first) {
						walList = walList + ";";
					} else {
						first = false;
					}
					System.out.println("WAL found");
					System.out.println(fileStatus.getPath().toString());
					walList = walList + fileStatus.getPath().toString();
				}			
			}
		}
			System.out.println("WalList [" + walList + "] ["+ tbl.getNameAsString() + "]");
			// WALPlayer takes the ';'-separated input list (matching wal.input.separator) and the
			// target table name.
			String[] playerArgs = { walList, tbl.getNameAsString() };
			player.run(playerArgs);
	}

	public static snapoutput ProcessLogs(HbaseIncrInput input) throws Exception {

		String tableName = null;
		String Namespace = null;
		String tbl = null;
		
		// Splits "ns:t1" into namespace ns and table t1; "default:t1" and plain "t1" both give
		// namespace default and tbl "t1", while tbl keeps "ns:t1" for other namespaces.
		if(!input.getTablename().contains(":")){
			Namespace ="default";
			tableName = input.getTablename();
			tbl = tableName;
		}else{
			Namespace = input.getTablename().split(":")[0];
			tableName = input.getTablename().split(":")[1];
			if(Namespace.compareTo("default")==0){
				tbl = tableName;
			}else{
				tbl = Namespace+":"+tableName;
			}
			log.info("Namespace [" + Namespace + "] [" + tableName + "] ["
					+ tbl + "]");
		}

		log.info("Start time  "+ input.getStarttimestamp());
		// WALPlayer skips edits older than this time, so files read in full are still filtered per
		// edit.
		configuration.setLong("wal.start.time", input.getStarttimestamp());

		String walList = "";
		// Starts from the previous run's last timestamp, so the new backup ID never falls below it
		// when no newer WAL appears in the hbase root oldWALs.
		Long largestTime = new Long(0);		
		if(input.getLastTimestamp()!=null){
			largestTime=Long.valueOf(input.getLastTimestamp());
			log.info("Largest time "+largestTime);
		}

		// With no saved list, the WALs are discovered now and written to a new local file
		// jrdir/logCollect_<starttimestamp>; otherwise the saved list is reused unchanged.
		if (input.getLogCollectFile() == null) {
			input.setLogCollectFile(Paths.get(input.getJrdir(),"logCollect_"+input.starttimestamp).toString());

			FileWriter fWriter = new FileWriter(input.getLogCollectFile());
			BufferedWriter writer = new BufferedWriter(fWriter);
			try {
				DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils
						.instance(globalconfig);
				Path oldWAL = Path.mergePaths(new Path(configuration.get("hbase.rootdir")), new Path("/oldWALs"));
				Boolean first = true;
				log.info("TimeStamp [ " + input.starttimestamp + "]");
				log.info("OLDWal [ " + oldWAL.toString() + "]");	
				//copy the current logs from WALs into the oldWALs folder under the output location
				CopyWALsToOld(input.outputlocation);
				//pass 0 reads the hbase root oldWALs, pass 1 the copied oldWALs
				for (int i = 0; i < 2; i++) {
					RemoteIterator<LocatedFileStatus> fileStatusListIterator = null;
					if (i == 0) {
						fileStatusListIterator = hdfsDirUtil.getFsObj()
								.listFiles(oldWAL, true);
					} else {
						Path tmpOldWal = Path.mergePaths(new Path(input.outputlocation), new Path("/oldWALs"));
						fileStatusListIterator = hdfsDirUtil.getFsObj()
								.listFiles(tmpOldWal, true);
					}
					System.setProperty("HBASE_USER_NAME", globalconfig.getHbaseUser());	
					while (fileStatusListIterator.hasNext()) {
						LocatedFileStatus fileStatus = fileStatusListIterator
								.next();
						String extension = fileStatus.getPath().getName()
								.substring(fileStatus.getPath().getName().lastIndexOf(".") + 1);
						if (extension.matches("[0-9]*")) {
							log.debug("Extension [" + extension + "]");
							Long timestamp = Long.parseLong(fileStatus.getPath().getName()
											.substring(fileStatus.getPath().getName().lastIndexOf(".") + 1));
						        log.debug("Timestamp on file [" + timestamp + "]");						
							//take every copied WAL, and hbase root oldWALs no older than leastTime
							if ((i==1) ||( timestamp >= input.leastTime)) {
								if (!first) {
									walList = walList + ";";
								} else {
									first = false;
								}
								log.debug("WAL found");
								log.debug(fileStatus.getPath().toString());
								walList = walList + fileStatus.getPath().toString();
								//record each WAL in the logCollect file so a later run can reuse the list
								writer.write(fileStatus.getPath().toString());
								writer.newLine();
								if (i != 1) {
									// Only pass 0 feeds largestTime; copied live WALs do not
									// advance the backup ID.
									largestTime = (largestTime > timestamp) ? largestTime : timestamp;
								}
							}
						}
					}
				}
				// If no root oldWAL was selected and no last timestamp was given, the ID falls
				// back to leastTime instead of 0.
				largestTime = largestTime == 0 ? input.getLeastTime() : largestTime;
			} finally {
				writer.close();
			}
		}else {
			walList = FileUtils.readFileToString(new File(input.getLogCollectFile()));
			// Each saved path was written on its own line, so swapping line separators for ';'
			// rebuilds the list format WALPlayer expects.
			walList = walList.replaceAll(System.lineSeparator(), ";");
		}
		DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils
				.instance(globalconfig);
		String backupID = "backup_" + largestTime.toString() ;
		log.info("New output mapper"); 
		// Output goes to outputlocation/ns~t1/backup_<largestTime>; '~' replaces ':' so the
		// namespace and table form one directory name.
		String outputLocation = new Path(input.outputlocation, new Path(Namespace+"~"+tableName, backupID)).toString();
		log.info("Output location: [" + outputLocation + "]"); 
		configuration.set(bulkOutputConfKey, outputLocation);
		configuration.set("wal.input.separator", ";");
		// Temporary and staging directories are placed under hbase.rootdir for this job.
		configuration.set("hbase.fs.tmp.dir", configuration.get("hbase.rootdir") + "/.tmp");
		configuration.set("yarn.app.mapreduce.am.staging-dir", configuration.get("hbase.rootdir") + "/.staging");
		Tool player = new WALPlayer(configuration);
		player.setConf(configuration);
		log.info("WalList [" + walList + "]");
		// With nothing to replay, an empty output directory with a _SUCCESS marker is made, so the
		// success layout and the collect listing match a real run.
		if (walList.isEmpty()) {
			log.info("Empty, no logs to process");
			mkdirRecurse(new Path(outputLocation));
			FSDataOutputStream fos=hdfsDirUtil.getFsObj().create(Path.mergePaths(new Path(outputLocation), new Path("/_SUCCESS")), true);
			fos.close();
		} else {
			if(configuration.get("hbase.security.authentication") .equalsIgnoreCase("kerberos")){
				//set up the hbase Kerberos settings
				new hbaseUtil(globalconfig);
			}
			log.info("Running log player ["+ tbl +"]");
			String[] playerArgs = { walList, tbl  };
			player.run(playerArgs);
			// Success is judged by the _SUCCESS marker that a completed MapReduce job writes to
			// its output, not by the value run returns.
			if(!hdfsDirUtil.getFsObj().exists(Path.mergePaths(new Path(outputLocation), new Path("/_SUCCESS")))){
				throw new Exception("Failed to run the incremental backup, please check hadoop logs for details");
			}
		}
		generateCollects(new Path(outputLocation),input.getCollectFile(),Namespace+"~"+tableName);

		snapoutput walPlayerOutput = new snapoutput(backupID, largestTime, input.getTablename(), 2, input.getOutputlocation());
		walPlayerOutput.setLogCollectFile(input.getLogCollectFile());
		return walPlayerOutput;		
	}		
	  	
	/**
	 * Writes the local collect file: first the output directory itself, then every file under it,
	 * since recursive listFiles returns files only.
	 */
	private static void generateCollects(Path outputLocation, String collectFile,String TableString) throws Exception
	{
		log.info("Starting the process to write collect files... " + collectFile);
		FileWriter fWriter = new FileWriter(collectFile);
		BufferedWriter writer = new BufferedWriter(fWriter);

		try {
			DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils
					.instance(globalconfig);

			WriteData(hdfsDirUtil, writer, hdfsDirUtil.getFsObj().getFileStatus(
					outputLocation),TableString);
			RemoteIterator<LocatedFileStatus> fileStatusListIterator = hdfsDirUtil.getFsObj().listFiles(outputLocation, true);                
		while(fileStatusListIterator.hasNext()){
			LocatedFileStatus fileStatus = fileStatusListIterator.next();
			WriteData(hdfsDirUtil, writer, fileStatus,TableString);
		}
		} finally {
			writer.close();
		}
	}
 

	/**
	 * Copies every file under hbase.rootdir/WALs, found recursively, into one flat
	 * outputLocation/oldWALs directory and leaves the sources in place.
	 */
	private static void CopyWALsToOld(String outputLocation) throws Exception {
		log.info("Copying old files to new location");
		DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils
				.instance(globalconfig);
		Path oldWAL = Path.mergePaths(new Path(outputLocation), new Path(
				"/oldWALs"));
		mkdirRecurse(oldWAL);
		Path WAL = Path.mergePaths(new Path(configuration.get("hbase.rootdir")), new Path("/WALs"));
		RemoteIterator<LocatedFileStatus> fileStatusListIterator = hdfsDirUtil
				.getFsObj().listFiles(WAL, true);
		while (fileStatusListIterator.hasNext()) {
			LocatedFileStatus fileStatus = fileStatusListIterator.next();
			log.info("Copying " + fileStatus.getPath().toString() + " to "
					+ oldWAL.toString());
			FileUtil.copy(hdfsDirUtil.getFsObj(), fileStatus.getPath(),
					hdfsDirUtil.getFsObj(), oldWAL, false, configuration);
		}
	}

	
	/**
	 * One line per entry: prefix, path without scheme and authority, ':' and the table string,
	 * then '|' and byte length for files only, e.g. "...%/bk/ns~t1/backup_250/cf/f1:ns~t1|2048".
	 */
	public static void WriteData(DirectoryContentsUtils hdfsUtil,
			BufferedWriter writer, FileStatus writeThis,String TableString) throws IOException {
		String Entry;
		if (writeThis.isFile()) {
			Entry = "%??HBASESNAPINCR%"
					+ Path.getPathWithoutSchemeAndAuthority(
							writeThis.getPath()).toString() + ":"+TableString+"|"
					+ writeThis.getLen();
		} else {
			Entry = "%??HBASESNAPINCR%"
					+ Path.getPathWithoutSchemeAndAuthority(
							writeThis.getPath()).toString()+":"+TableString;
		}
		log.info("Entry" + Entry);		
		writer.write(Entry);
		writer.newLine();
		// Flushed per entry so the lines already written stay on disk even if a later HDFS call
		// throws.
		writer.flush();
	}

	/**
	 * Creates missing parents first, from the top down, and gives each created level the same
	 * owner and mode.
	 */
	private static void mkdirRecurse(Path p) throws Exception {
		DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);
		if (!hdfsDirUtil.getFsObj().exists(p.getParent())) {
			mkdirRecurse(p.getParent());
		}
		hdfsDirUtil.getFsObj().mkdirs(p);
		FileStatus fileStatus = hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir")));
		// Owner is the configured HBase user and the group name is taken from the owner of
		// hbase.rootdir.
		hdfsDirUtil.getFsObj().setOwner(p, globalconfig.getHbaseUser(), fileStatus.getOwner());
		// Octal 775: full access for owner and group, read and execute for others.
		FsPermission permission = new FsPermission("775");
		hdfsDirUtil.getFsObj().setPermission(p, permission);
	}

}
