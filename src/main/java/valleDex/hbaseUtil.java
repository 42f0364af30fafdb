/*
 * Holds one process-wide HBase connection, with its admin and backup admin, built from the Hadoop
 * and HBase site files, and uses it for full and incremental backups, snapshot export, snapshot
 * file listings, restores, incremental bulk loads and directory size queries. The constructor
 * loads the configuration, logs in through Kerberos when the cluster asks for it, and opens the
 * connection that nearly every static method then reads from static fields. So initialize, connect
 * or instance must run before most other calls. Snapshot restores use admin clone or restore calls
 * and fall back to the hbase shell, which is run through sh.
 */
package valleDex;

import com.github.gbraccialli.hdfs.DirectoryContentsUtils;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import configuration.IConfiguration;

import inputs.HbaseBackupInput;
import inputs.HbaseIncrInput;
import inputs.RestoreReq;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.backup.BackupDriver;
import org.apache.hadoop.hbase.backup.BackupInfo;
import org.apache.hadoop.hbase.backup.BackupRequest;
import org.apache.hadoop.hbase.backup.BackupRestoreClientFactory;
import org.apache.hadoop.hbase.backup.BackupType;
import org.apache.hadoop.hbase.backup.RestoreClient;
import org.apache.hadoop.hbase.backup.impl.BackupManager;
import org.apache.hadoop.hbase.client.BackupAdmin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.protobuf.generated.SnapshotProtos;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.snapshot.ExportSnapshot;
import org.apache.hadoop.hbase.snapshot.SnapshotDescriptionUtils;
import org.apache.hadoop.hbase.snapshot.SnapshotManifest;
import org.apache.hadoop.security.SaslRpcServer;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Time;
import org.apache.log4j.Logger;

import output.snapoutput;

import util.BoundedExponentialRetryCallable;
import util.KerberosUtil;
import util.StackTraceUtil;
import util.ThreadSleeper;

/**
 * All fields are static, so every instance and static method shares one connection, and building a
 * new instance replaces that connection for all callers.
 */
public class hbaseUtil {

    /**
     * Looked up in the HBase config directory and added after the Hadoop files. In a Hadoop
     * Configuration a later resource overrides an earlier one for the same non-final key, so HBase
     * settings win on overlap.
     */
    private static final String[] HBASE_CONFIG = new String[] {
            "hbase-policy.xml", "hbase-site.xml", "hbase-default.xml" };
    /**
     * Looked up in the Hadoop config directory. A name that has no file there is skipped without a
     * warning.
     */
    private static final String[] HADOOP_CONF_FILES = new String[] {
            "core-site.xml", "hdfs-site.xml", "mapred-site.xml", "yarn-site.xml" };
    private static Connection connection;
    private static Configuration configuration;
    private static HBaseAdmin adm;
    private static BackupAdmin bkpAdm;
    /**
     * The current shared instance. Null means no connection, and testConnection then reports
     * false. It is volatile so that instance() can read it without taking connect's lock.
     */
    private static volatile hbaseUtil tool = null;
    private static Logger log = Logger.getLogger(hbaseUtil.class);
    private static Future<String> backupId;
    /**
     * Set by the constructor. AuthKerberos, WalPlayer and every DirectoryContentsUtils.instance
     * call read it, so it must be set before any of them runs.
     */
    private static IConfiguration globalconfig;
    public static final String SNAP_PATH = ".hbase-snapshot";

    /**
     * Builds a fresh Configuration and sets the HBASE_USER_NAME and HADOOP_USER_NAME system
     * properties for the whole JVM. It then opens the connection, admin and backup admin and
     * stores them in the static fields. Any failure is logged and rethrown wrapped in a plain
     * Exception.
     */
    @Inject
    public hbaseUtil(IConfiguration config) throws Exception {
        globalconfig = config;
        log.info("Getting driver meta data");
        configuration = new Configuration();
        System.setProperty("HBASE_USER_NAME", config.getHbaseUser());
        System.setProperty("HADOOP_USER_NAME", config.getHadoopUser());
        String hbaseConfigDir = config.getHbaseConfig();
        log.info("HBase user: " + (Strings.isNullOrEmpty(config.getHbaseUser()) ? "n/a" : config.getHbaseUser()));
        log.info("Hadoop user: " + (Strings.isNullOrEmpty(config.getHadoopUser()) ? "n/a" : config.getHadoopUser()));
        log.info("HBase config Dir: "
                + (Strings.isNullOrEmpty(config.getHbaseConfig()) ? "n/a" : config.getHbaseConfig()));
        log.info("Hadoop config Dir: "
                + (Strings.isNullOrEmpty(config.gethadoopConfDir()) ? "n/a" : config.gethadoopConfDir()));

        for (String file : HADOOP_CONF_FILES) {
            File f = new File(config.gethadoopConfDir(), file);
            if (f.exists()) {
                this.configuration.addResource(new Path(f.getAbsolutePath()));
                log.info(f.getAbsolutePath() + " added to resource list.");
            }
        }

        for (String file : HBASE_CONFIG) {
            File f = new File(hbaseConfigDir, file);
            if (f.exists()) {
                this.configuration.addResource(new Path(f.getAbsolutePath()));
                log.info(f.getAbsolutePath() + " added to resource list" );
            }
        }

        try {
            // Read only after both resource loops, so the value comes from the loaded site files.
            String strAuthentication = configuration.get("hbase.security.authentication");

            // Login has to come before createConnection so that the connection is opened as the
            // logged-in user. AuthKerberos reads configuration and globalconfig, and both are
            // already assigned above.
            if (!Strings.isNullOrEmpty(strAuthentication) &&
                    strAuthentication.equalsIgnoreCase("kerberos")) {
                AuthKerberos();
            }
            else {
                // Without Kerberos, UGI is still given this configuration so that it picks up the
                // cluster's security settings.
                UserGroupInformation.setConfiguration(this.configuration);
            }

            // The admin and backup admin are both built on this one connection, and close() shuts
            // them down before the connection.
            this.connection = ConnectionFactory.createConnection(configuration);
            this.adm = new HBaseAdmin(connection);
            this.bkpAdm = new BackupAdmin(connection);
        } catch (Exception e) {
            e.printStackTrace();
            log.info(StackTraceUtil.getStackTrace(e));
            throw new Exception(e);
        }
    }

    /**
     * True only when an instance exists, its connection is open and its admin has not aborted.
     */
    private static boolean testConnection() {
        if (tool == null) {
            return false;
        }

        if (!connection.isClosed() && !adm.isAborted()) {
            return true;
        }

        return false;
    }

    /**
     * Always goes through connect, so a live connection is reused rather than rebuilt.
     */
    public static hbaseUtil initialize(IConfiguration config) throws Exception {
        tool = connect(config);
        return tool;
    }

    /**
     * Synchronized so that two threads that both see a dead connection cannot each build one.
     * close() clears tool, so the close check in createConnection is skipped after this path.
     */
    public static synchronized hbaseUtil connect(IConfiguration config) throws Exception {
        // Connect if needed
        if (!testConnection()) {
            if (tool != null) {
                tool.close();
            }
            return createConnection(config);
        }
        return tool;
    }

    /**
     * Closes the backup admin, then the admin, then the connection, and clears tool. An
     * IOException from an earlier close skips the later closes and leaves tool set.
     */
    private void close() throws IOException {

        bkpAdm.close();
        adm.close();
        connection.close();
        tool = null;
    }

    /**
     * The constructor runs inside BoundedExponentialRetryCallable.call, which owns the retry
     * policy. The final failure is rethrown with only its message, so the original stack is kept
     * only in the log.
     */
    private static hbaseUtil createConnection(final IConfiguration config) throws Exception {
        if (tool != null) {
            try {
                tool.close();
            } catch (IOException e) {
                log.warn(
                        "Exception performing house cleaning -- closing current connection to jmx remote agent.");
                log.warn(StackTraceUtil.getStackTrace(e));
            }
        }
        try {
            tool = new BoundedExponentialRetryCallable<hbaseUtil>() {
                @Override
                public hbaseUtil retriableCall() throws Exception {
                    log.info("Creating hbase connection");
                    return new hbaseUtil(config);
                }
            }.call();
        } catch (Exception e) {
            log.error(StackTraceUtil.getStackTrace(e));
            throw new Exception(e.getMessage());
        }

        return tool;
    }

    /**
     * The fast path returns a live instance without taking connect's lock. It falls through to the
     * synchronized connect only when the test fails.
     */
    public static hbaseUtil instance(IConfiguration config) throws Exception {
        if (!testConnection()) {
            tool = connect(config);
        }

        return tool;
    }

    // Load configuration files
    private static void loadConf() throws Exception {

        // Used only by main. It reads a fixed config directory, assumes the user hbase and SIMPLE
        // auth, and sets only the connection, so adm and bkpAdm stay unset after it.
        configuration = new Configuration();
        System.setProperty("HBASE_USER_NAME", "hbase");
        String hbaseConfigDir = "/etc/hbase/conf";
        SaslRpcServer.AuthMethod authmethod = SaslRpcServer.AuthMethod.SIMPLE;

        for (String file : HBASE_CONFIG) {
            File f = new File(hbaseConfigDir, file);
            if (f.exists()) {
                configuration.addResource(new Path(f.getAbsolutePath()));

            }

        }

        try {
            // SIMPLE auth creates the remote user without any Kerberos credentials, and the
            // connection is opened as that user.
            UserGroupInformation ugi = UserGroupInformation.createRemoteUser("hbase", authmethod);
            User hbaseUser = User.create(ugi);
            connection = ConnectionFactory.createConnection(configuration, hbaseUser);
        } catch (Exception e) {
            e.printStackTrace();
            log.info(StackTraceUtil.getStackTrace(e));
            throw new Exception(e);
        }
    }

    /**
     * Returns whatever admin.listTables gives, with no filtering.
     */
    public static HTableDescriptor[] loaddbs() throws Exception {
        return adm.listTables();
    }

    /**
     * Builds one region list per table, in the order listTables returned them, so entry i of the
     * result belongs to table i of that listing.
     */
    public static List<List<HRegionInfo>> loaddbregions() throws Exception {
        HTableDescriptor[] tables = adm.listTables();
        List<List<HRegionInfo>> RegionInfo = new ArrayList<List<HRegionInfo>>();

        for (HTableDescriptor table : tables) {
            RegionInfo.add(adm.getTableRegions(table.getTableName()));
        }

        return RegionInfo;
    }

    /**
     * Runs a synchronous FULL backup of the fixed table TestTable to a fixed HDFS target and logs
     * the returned backup id.
     */
    private static void doBackup() throws Exception {
        try {
            log.info("Trying backup");
            BackupDriver bkpDriver = new BackupDriver();
            bkpDriver.setConf(configuration);
            TableName tbl = TableName.valueOf("TestTable");
            List<TableName> tables = new ArrayList<TableName>();

            tables.add(tbl);
            BackupManager mgr = new BackupManager(configuration);
            BackupInfo myBkpRequest = new BackupInfo();

            BackupAdmin backupAdmin = new BackupAdmin(connection);
            BackupRequest request = new BackupRequest();

            // BackupType.valueOf throws IllegalArgumentException for any name that is not an enum
            // constant.
            request.setBackupType(BackupType.valueOf("FULL")).setTableList(tables)
                    .setTargetRootDir("hdfs://203.0.113.12:8020/tmp/backup_");

            log.info(" Starting backup ");
            String backupId = backupAdmin.backupTables(request);
            log.info(" Backup ID [" + backupId + "}");
        } catch (Exception e) {
            e.printStackTrace();
            log.info(StackTraceUtil.getStackTrace(e));
            throw new Exception(e);
        }
    }

    /**
     * Starts an asynchronous backup of one table, then polls the backup history until the newest
     * entry names that table, and returns that newest entry. Polling is needed because
     * backupTablesAsync returns before the backup appears in the history.
     */
    public List<BackupInfo> doBackup(HbaseBackupInput bkpInput) throws Exception {

        log.info("Trying backup");
        BackupDriver bkpDriver = new BackupDriver();
        bkpDriver.setConf(configuration);
        // The namespace colon becomes a tilde, so staging /bk with table ns:t gives /bk/ns~t.
        // restoreIncr builds the same folder name when it looks for incremental data.
        String staging = bkpInput.getStaging() + "/" + bkpInput.getTable().replace(":", "~");
        log.info("Staging path " + staging);
        // Create list of tables
        TableName tbl = TableName.valueOf(bkpInput.getTable());
        List<TableName> tables = new ArrayList<TableName>();
        tables.add(tbl);

        new BackupManager(configuration);
        new BackupInfo();

        // create the request and set the backup types
        BackupRequest request = new BackupRequest();
        // getBkptype must spell a BackupType constant exactly, such as FULL, or valueOf throws
        // before any backup starts.
        request.setBackupType(BackupType.valueOf(bkpInput.getBkptype())).setTableList(tables)
                .setTargetRootDir(staging);
        log.info(" Starting backup program ");
        bkpAdm.backupTablesAsync(request);
        if (!bkpAdm.getHistory(1).isEmpty()) {
            log.info("Table Name as string " + bkpAdm.getHistory(1).get(0).getTableListAsString() + " "
                    + bkpInput.getTable());
        }
        String tableName = latestBackupTables();

        // History names without a namespace get default:, so t1 is compared as default:t1. The
        // input table must therefore carry its namespace, as in default:t1, or no check ever
        // matches.
        if (!tableName.contains(":")) {
            tableName = "default:" + tableName;
        }
        // Allows at most 50 waits of 10 s each, so the method gives up with an IOException after
        // about 500 seconds.
        int count = 50;

        // The comparison ignores case, so DEFAULT:T1 matches default:t1.
        while (tableName.compareToIgnoreCase(bkpInput.getTable()) != 0) {
            log.info("Table Didn't match " + tableName + " " + bkpInput.getTable());
            ThreadSleeper sleeper = new ThreadSleeper();
            sleeper.sleep(10000L);
            tableName = latestBackupTables();
            if (!tableName.contains(":")) {
                tableName = "default:" + tableName;
            }

            if (--count == 0) {

                throw new IOException("Backup failed to start, please check the logs for more details");
            }
        }

        // Fetches the history again, giving a list of at most one entry, the newest backup.
        return bkpAdm.getHistory(1);

    }

    // The tables of the newest backup; the history may not hold the new backup yet, and an empty
    // name makes doBackup wait for it
    private static String latestBackupTables() throws IOException {
        // Asks only for the single newest history entry.
        List<BackupInfo> history = bkpAdm.getHistory(1);
        return history.isEmpty() ? "" : history.get(0).getTableListAsString();
    }

    /**
     * Restores from the backup framework. The backup root is handed to the HBase user through
     * ChangePermission, with the owner of hbase.rootdir as its third argument, and the
     * RestoreClient then runs with the check and overwrite flags taken from the request.
     */
    public void doRestore(RestoreReq rstInput) throws Exception {
        log.info("Trying Restores");
        BackupDriver bkpDriver = new BackupDriver();
        bkpDriver.setConf(configuration);
        BackupManager mgr = new BackupManager(configuration);

        log.info(" Starting restores ");
        // As in every restore method here, the two gen calls run before any table list is read
        // from the request.
        rstInput.genTableNamesFromTables();
        rstInput.genTableNamesToTables();

        DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(this.globalconfig);
        hdfsDirUtil.ChangePermission(rstInput.getBackupRootDir(), this.globalconfig.getHbaseUser(),
                hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir"))).getOwner());

        // This is a JVM-wide system property, so it also affects later HDFS access by other
        // threads. It is set before the RestoreClient is created.
        System.setProperty("HADOOP_USER_NAME", this.globalconfig.getHbaseUser());

        RestoreClient client = BackupRestoreClientFactory.getRestoreClient(this.configuration);
        try {
            client.restore(rstInput.getBackupRootDir(), rstInput.getBackupId(), rstInput.isCheck(),
                    rstInput.getFromTables(), rstInput.getToTables(), rstInput.isOverwrite());
        } catch (Exception e) {
            log.info(StackTraceUtil.getStackTrace(e));
            e.printStackTrace();
            throw new Exception(e);
        }
    }

    public void deleteBackup(String backupID) throws IOException {
        // Wraps the single id in the array that deleteBackups takes.
        bkpAdm.deleteBackups(new String[] { backupID });
    }

    public static int getProgress(String backupId) throws IOException {
        log.info(" Backup ID : " + backupId);
        return bkpAdm.getProgress(backupId);
    }

    public static BackupInfo getInfo(String backupId) throws IOException {
        log.info("Backup ID : " + backupId);

        BackupInfo bkpinfo = bkpAdm.getBackupInfo(backupId);
        // Logs the job id of the fetched info before returning it.
        log.info("Obtained backup info " + bkpinfo.getJobId());

        return bkpinfo;
    }

    public static Long getDataDirSize() throws Exception {
        String dataDirectory = (connection.getConfiguration().get("hbase.rootdir") + "/data");
        DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);
        return hdfsDirUtil.getSize(dataDirectory);
    }

    public static Long getLogDirSize() throws Exception {
        // Log directory is <hbase.rootdir>/oldWALs
        String logDirectory = (connection.getConfiguration().get("hbase.rootdir") + "/oldWALs");
        DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);
        return hdfsDirUtil.getSize(logDirectory);
    }

    /**
     * Creates missing ancestors top-down, so each new level is chowned to the HBase user, with the
     * owner of hbase.rootdir passed as the group. For /s/a/b with only /s present, the first
     * recursive call makes and chowns /s/a, and then /s/a/b is made and chowned. The target itself
     * is chowned even if it already existed.
     */
    private static void mkdirRecurse(Path p) throws Exception {
        DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);
        if (!hdfsDirUtil.getFsObj().exists(p.getParent())) {
            mkdirRecurse(p.getParent());
        }

        hdfsDirUtil.getFsObj().mkdirs(p);
        FileStatus fileStatus = hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir")));
        hdfsDirUtil.getFsObj().setOwner(p, globalconfig.getHbaseUser(), fileStatus.getOwner());

    }

    /**
     * Takes a snapshot of one table. Without collect details it exports the snapshot to staging
     * and deletes it; with them it keeps the snapshot and writes a list of its files. It returns
     * the snapshot's metadata together with the staging path.
     */
    public static snapoutput snapshot(HbaseBackupInput input) throws Exception {
        try {
            // Get output using snapshot descriptor
            log.info("Snap backup");

            String Namespace;
            String Table;

            // Only the first two colon-separated parts are used. An unqualified name gets the
            // default namespace, and the input object is rewritten to default:name, which the
            // snapshot call then reads.
            if (input.getTable().contains(":")) {
                Namespace = input.getTable().split(":")[0];
                Table = input.getTable().split(":")[1];
            } else {
                Namespace = "default";
                Table = input.getTable();
                input.setTable(Namespace + ":" + Table);
            }
            // The millisecond timestamp keeps names unique per table, so ns:t taken at time 123 is
            // named ns_t_123.
            String SnapName = (Namespace + "_" + Table + "_" + Time.now());
            // mergePaths appends the second path to the first, so staging /bk gives
            // /bk/ns~t/ns_t_123.
            String staging = Path.mergePaths(new Path(input.getStaging()),
                    new Path("/" + Namespace + "~" + Table + "/" + SnapName + "/")).toString();
            // Snapshot and copy it to the location specified
            adm.snapshot(SnapName, input.getTable());
            // The descriptor is read right after creation and before any deletion, so it is still
            // available for the output after the export branch deletes the snapshot.
            HBaseProtos.SnapshotDescription snapdesc = adm.listSnapshots(SnapName).get(0);
            // Both the collect id and the jr dir must be non-null to choose the listing branch.
            // Otherwise the snapshot is exported.
            if (input.getJrDir() != null && input.getCollectID() != null) {
                generateCollectFiles(input.getCollectID(), input.getJrDir(), SnapName, Namespace, Table);
            } else {
                Path StagingPath = new Path(staging);

                log.info(StagingPath.toUri().toString());
                // The arguments are built by splitting on spaces, so the snapshot name and the
                // qualified staging URI must not contain spaces. The URI is qualified so
                // ExportSnapshot gets the full filesystem address.
                String[] cmdArgs = ("-snapshot " + SnapName + " -copy-to " + DirectoryContentsUtils.instance(globalconfig).getFsObj().makeQualified(StagingPath).toUri()).split(" ");
                // The staging directories are created and chowned before ExportSnapshot writes
                // into them.
                mkdirRecurse(StagingPath);

                ExportSnapshot exp = new ExportSnapshot();
                exp.setConf(configuration);
                exp.run(cmdArgs);
                // Runs after the export call returns. A thrown export skips this line, so the
                // snapshot is kept.
                adm.deleteSnapshot(SnapName);

            }

            return new snapoutput(snapdesc.getName(), snapdesc.getCreationTime(),
                    snapdesc.getTable(), snapdesc.getVersion(), staging);

        } catch (Exception e) {
            // Every failure in this method is printed, logged and rethrown wrapped in Exception.
            e.printStackTrace();
            log.info(StackTraceUtil.getStackTrace(e));
            throw new Exception(e);
        }
    }

    /**
     * Reads the snapshot's info and manifest from hbase.rootdir/.hbase-snapshot/<name> and writes
     * one WriteData line per path to the local file named by collectID. The lines follow this
     * order: the snapshot parent dir, the snapshot dir, .snapshotinfo and data.manifest, then for
     * each region the root, hbase.rootdir, the region dir, and each store file's resolved
     * location.
     */
    private static void generateCollectFiles(String collectID, String jrDir, String snapName, String namespace,
            String tableName) throws Exception {

        String snapPath = configuration.get("hbase.rootdir");

        String pathStr = "/.hbase-snapshot/" + snapName;
        Path workingDir = Path.mergePaths(new Path(snapPath), new Path(pathStr));
        DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);
        HBaseProtos.SnapshotDescription snapdesc = SnapshotDescriptionUtils.readSnapshotInfo(hdfsDirUtil.getFsObj(),
                workingDir);

        SnapshotManifest manifest = SnapshotManifest.open(configuration, hdfsDirUtil.getFsObj(), workingDir, snapdesc);
        // FileWriter truncates any existing file with this name. A relative collectID resolves
        // against the process working directory.
        FileWriter fWriter = new FileWriter(collectID);
        BufferedWriter writer = new BufferedWriter(fWriter);
        try {
            // Tags every line with namespace, table and snapshot, as in ns~t~ns_t_123.
            String TableString = namespace + "~" + tableName + "~" + snapName;

            WriteData(hdfsDirUtil, writer, workingDir.getParent(), TableString);

            WriteData(hdfsDirUtil, writer, workingDir, TableString);

            WriteData(hdfsDirUtil, writer, Path.mergePaths(workingDir, new Path("/.snapshotinfo")), TableString);
            WriteData(hdfsDirUtil, writer, Path.mergePaths(workingDir, new Path("/data.manifest")), TableString);

            for (Map.Entry<String, SnapshotProtos.SnapshotRegionManifest> manifestIter : manifest
                    .getRegionManifestsMap().entrySet()) {
                // This is where the region's files sit once they are moved to the archive, under
                // hbase.rootdir/archive/data/ns/t/<manifest key>.
                String location = snapPath + "/" + "archive" + "/data/" + namespace + "/" + tableName + "/"
                        + manifestIter.getKey();
                Path actualDir = Path.mergePaths(new Path(snapPath),
                        new Path("/data/" + namespace + "/" + tableName + "/" + manifestIter.getKey()));

                Path archiveDir = new Path(location);
                // Written for every region, so the list repeats these two entries once per region.
                WriteData(hdfsDirUtil, writer, new Path("/"), TableString);
                WriteData(hdfsDirUtil, writer, new Path(snapPath), TableString);
                WriteData(hdfsDirUtil, writer, actualDir, TableString);
                for (SnapshotProtos.SnapshotRegionManifest.FamilyFiles familyFiles : manifestIter.getValue()
                        .getFamilyFilesList()) {

                    Path actualHFileDir = Path.mergePaths(actualDir,
                            new Path("/" + familyFiles.getFamilyName().toStringUtf8() + "/"));
                    Path archiveHFileDir = Path.mergePaths(archiveDir,
                            new Path("/" + familyFiles.getFamilyName().toStringUtf8() + "/"));

                    for (SnapshotProtos.SnapshotRegionManifest.StoreFile storefile : familyFiles
                            .getStoreFilesList()) {
                        // There are three cases for each store file. If it is in the live region
                        // dir and is an HFileLink, it is resolved to the referenced file's
                        // location. If it is in the live dir and is a plain file, that path is
                        // written. If it is not in the live dir, the archive path is written.
                        if (hdfsDirUtil.getFsObj()
                                .exists(Path.mergePaths(actualHFileDir, new Path("/" + storefile.getName())))) {
                            log.info("File exists"
                                    + Path.mergePaths(actualHFileDir, new Path("/" + storefile.getName()))
                                            .toString());

                            // The check is on the name only, since isHFileLink parses the file
                            // name pattern.
                            if (HFileLink.isHFileLink(
                                    Path.mergePaths(actualHFileDir, new Path("/" + storefile.getName())))) {
                                Path hfileLinkPath = Path.mergePaths(actualHFileDir,
                                        new Path("/" + storefile.getName()));
                                // The family comes from the link's parent directory, and the
                                // table, region and hfile come from parsing the link name.
                                String family = hfileLinkPath.getParent().getName();
                                TableName table = HFileLink.getReferencedTableName(hfileLinkPath.getName());
                                String region = HFileLink.getReferencedRegionName(hfileLinkPath.getName());
                                String hfile = HFileLink.getReferencedHFileName(hfileLinkPath.getName());

                                log.info("Table name: " + table);
                                // Builds the referenced file's archive location, e.g.
                                // hbase.rootdir/archive/data/ns/src/r1/cf/h1.
                                String archivedLocation = new StringBuilder().append(snapPath).append("/")
                                        .append("archive").append("/data/").append(table.getNamespaceAsString())
                                        .append("/").append(table.getQualifierAsString()).append("/")
                                        .append(region).append("/").append(family).append("/").append(hfile)
                                        .toString();
                                Path archivePath = new Path(archivedLocation);
                                // If the referenced file is not archived but a .links-
                                // back-reference folder for it exists in the archive, the path
                                // switches to the live data dir of the referenced table. If
                                // neither exists, the archive path stays, and WriteData throws
                                // FileNotFoundException.
                                if (!hdfsDirUtil.getFsObj().exists(archivePath)) {
                                    log.info("File might be a link: " + archiveHFileDir.toString());
                                    String LinkArchivedLocation = new StringBuilder().append(snapPath).append("/")
                                            .append("archive").append("/data/")
                                            .append(table.getNamespaceAsString()).append("/")
                                            .append(table.getQualifierAsString()).append("/").append(region)
                                            .append("/").append(family).append("/.links-").append(hfile)
                                            .toString();
                                    log.info("Link location: " + LinkArchivedLocation);
                                    if (hdfsDirUtil.getFsObj().exists(new Path(LinkArchivedLocation))) {
                                        String ActualMovedPath = snapPath + "/data/"
                                                + table.getNamespaceAsString() + "/"
                                                + table.getQualifierAsString() + "/" + region + "/" + family
                                                + "/" + hfile;
                                        archivePath = new Path(ActualMovedPath);

                                    }

                                }

                                WriteData(hdfsDirUtil, writer, archivePath, TableString);

                            } else {

                                WriteData(hdfsDirUtil, writer,
                                        Path.mergePaths(actualHFileDir, new Path("/" + storefile.getName())),
                                        TableString);
                                continue;
                            }
                        } else {
                            // WriteData throws FileNotFoundException here if the file is missing
                            // from the archive too.
                            WriteData(hdfsDirUtil, writer, Path.mergePaths(archiveHFileDir, new Path("/" + storefile.getName())), TableString);
                        }
                    }
                }
            }
        } finally {
            // Closing in finally releases the local file on failure, leaving whatever lines were
            // already written.
            writer.close();
        }
    }

    /**
     * Writes one line made of the fixed marker prefix, the path without scheme and authority, a
     * colon and the tag. Files add | and their length, so a 2048-byte file gives
     * …/hbase/data/ns/t/r/cf/h:ns~t~ns_t_123|2048. A missing path makes getFileStatus throw
     * FileNotFoundException.
     */
    public static void WriteData(DirectoryContentsUtils hdfsUtil, BufferedWriter writer, Path writeThis, String TableString) throws IOException {
        FileStatus status = hdfsUtil.getFsObj().getFileStatus(writeThis);
        String Entry;
        if (status.isFile()) {
            Entry = "%??HBASESNAP%" + Path.getPathWithoutSchemeAndAuthority(writeThis).toString()
                    + ":" + TableString + "|" + status.getLen();
        } else {
            Entry = "%??HBASESNAP%" + Path.getPathWithoutSchemeAndAuthority(writeThis).toString()
                    + ":" + TableString;
        }

        writer.write(Entry);
        writer.newLine();
    }

    public static String getDataDir() {
        return (Path.getPathWithoutSchemeAndAuthority(new Path(configuration.get("hbase.rootdir"))).toString() );
    }

    /**
     * Restores a snapshot named by the backup id into the first target table, or in place when
     * there is no target. An existing table is replaced only with overwrite. Ownership of the
     * archive and snapshot dirs is set to the owner and group of hbase.rootdir first, and the
     * snapshot is deleted once the restore succeeds. Only the first entry of each table array is
     * used.
     */
    public static void restoreSnap(RestoreReq rstInput) throws Exception {

        rstInput.genTableNamesFromTables();
        rstInput.genTableNamesToTables();

        DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);

        Path hbaseRootDir = new Path(configuration.get("hbase.rootdir"));
        FileStatus hbaseRootDirStatus = hdfsDirUtil.getFsObj().getFileStatus(hbaseRootDir);
        // A source of ns:t gives hbase.rootdir/archive/data/ns/t.
        Path archivePath = Path.mergePaths(hbaseRootDir, new Path("/archive/data/" + rstInput.getFromTablesNames()[0].replace(":", "/")));
        log.info("ArchivePath " + archivePath.toString());

        // The ownership change is skipped when the directory is absent.
        if(hdfsDirUtil.getFsObj().exists(archivePath)) {

            log.info("Changing ownership for " + archivePath.toString() +
                    " to " + hbaseRootDirStatus.getOwner() + ":" + hbaseRootDirStatus.getGroup());
            hdfsDirUtil.getFsObj().setOwner(archivePath, hbaseRootDirStatus.getOwner(), hbaseRootDirStatus.getGroup());
            hdfsDirUtil.ChangePermission(archivePath.toString(), hbaseRootDirStatus.getOwner(), hbaseRootDirStatus.getGroup());
        }

        //Chowning Back
        Path snapPath = Path.mergePaths(hbaseRootDir, new Path("/.hbase-snapshot/" + rstInput.getBackupId()));

        log.info("SnapPath " + snapPath.toString());
        if(hdfsDirUtil.getFsObj().exists(snapPath)) {

            log.info("Changing ownership for " + snapPath.toString() +
                    " to " + hbaseRootDirStatus.getOwner() + ":" + hbaseRootDirStatus.getGroup());
            hdfsDirUtil.getFsObj().setOwner(snapPath, hbaseRootDirStatus.getOwner(), hbaseRootDirStatus.getGroup());
            hdfsDirUtil.ChangePermission(snapPath.toString(), hbaseRootDirStatus.getOwner(), hbaseRootDirStatus.getGroup());
        }

        // A non-empty target list selects a clone into a new name. A null or empty list selects
        // the in-place restore branch.
        if (rstInput.getToTables() != null && rstInput.getToTables().length != 0) {
            log.info("Restore to Different DB");
            // Without overwrite an existing target is an error. With it the table is disabled if
            // needed, because HBase deletes only disabled tables, and is then deleted so the clone
            // can recreate it.
            if (adm.tableExists(rstInput.getToTables()[0])) {
                if (!rstInput.isOverwrite()) {
                    throw new Exception("Table " + rstInput.getToTables()[0]
                            + " exists. Overwrite option not selected");
                }

                log.info("Restore to " + rstInput.getToTables()[0]);

                if (!adm.isTableDisabled(rstInput.getToTables()[0])) {
                    adm.disableTable(rstInput.getToTables()[0]);
                }

                adm.deleteTable(rstInput.getToTables()[0]);
            } else {
                // When the target is new, its namespace is created if getNamespaceDescriptor
                // throws NamespaceNotFoundException, so a clone into a fresh namespace works.
                try {
                    adm.getNamespaceDescriptor(rstInput.getToTables()[0].getNamespaceAsString());
                } catch (NamespaceNotFoundException e) {
                    NamespaceDescriptor desc = NamespaceDescriptor.create(rstInput.getToTables()[0].getNamespaceAsString())
                            .build();
                    adm.createNamespace(desc);
                }
            }
            // UseHBaseShell skips the admin call entirely. A failed admin call sets both flags, so
            // any table the call left behind is dropped before the shell retry.
            boolean bUseHbaseShell = rstInput.getUseHBaseShell();
            boolean bDeleteTable = false;
            if(!bUseHbaseShell) {
                try {
                    //Restore the snapshot
                    adm.cloneSnapshot(rstInput.getBackupId(), rstInput.getToTables()[0], true);
                } catch (Exception e) {
                    log.info("cloneSnapshot failed");
                    bDeleteTable = true;
                    bUseHbaseShell = true; // Fall back to the hbase shell
                }
            }
            if(bUseHbaseShell) {
                if(bDeleteTable)
                    DropTable(rstInput.getToTables()[0]);
                // The command is, for example, echo "clone_snapshot 's1','ns:t2'" | hbase shell
                // -n. The -n flag runs the shell non-interactively so that its exit status reports
                // failure.
                final String cmd = "echo \"clone_snapshot '" + escapeShellArgument(rstInput.getBackupId()) + "','" +
                        escapeShellArgument(rstInput.getToTables()[0].toString()) + "'\" |  hbase shell -n";
                log.info("Running command: " + cmd);
                String [] outAnderr = new String[2];
                int exitStatus = RunOScommand(cmd, outAnderr);
                log.info("out: " + outAnderr[0] + " err: " + outAnderr[1]);
                // A nonzero exit raises an exception carrying the shell's error text.
                if (exitStatus != 0) {
                    throw new Exception("hbase shell failed with exit status " + exitStatus + ": " + outAnderr[1]);
                }
            }
        } else { //Same to source table name
            log.info("Restore to same DB");
            // The same overwrite rule applies to the source table, which is disabled and deleted
            // before the snapshot is restored in its place.
            if (adm.tableExists(rstInput.getFromTables()[0])) {
                if (!rstInput.isOverwrite()) {
                    throw new Exception("Table " + rstInput.getFromTables()[0]
                            + " exists. Overwrite option not selected");
                }

                log.info("Restore to " + rstInput.getFromTables()[0]);

                if (!adm.isTableDisabled(rstInput.getFromTables()[0])) {
                    adm.disableTable(rstInput.getFromTables()[0]);
                }

                adm.deleteTable(rstInput.getFromTables()[0]);
            }
            boolean bUseHbaseShell = rstInput.getUseHBaseShell();
            boolean bDeleteTable = false;
            if(!bUseHbaseShell) {
                try {
                    //Restore the snapshot
                    adm.restoreSnapshot(rstInput.getBackupId(), false, true);
                } catch (Exception e) {
                    log.info("restoreSnapshot failed");
                    bDeleteTable = true;
                    bUseHbaseShell = true; // Fall back to the hbase shell
                }
            }
            if(bUseHbaseShell) {
                if(bDeleteTable)
                    DropTable(rstInput.getFromTables()[0]);
                // Builds the in-place counterpart of the clone command, with only the snapshot
                // name, e.g. echo "restore_snapshot 's1'" | hbase shell -n.
                final String cmd = "echo \"restore_snapshot '" + escapeShellArgument(rstInput.getBackupId()) + "'\" |  hbase shell -n";
                log.info("Running command: " + cmd);
                String [] outAnderr = new String[2];
                int exitStatus = RunOScommand(cmd, outAnderr);
                log.info("out: " + outAnderr[0] + " err: " + outAnderr[1]);
                if (exitStatus != 0) {
                    throw new Exception("hbase shell failed with exit status " + exitStatus + ": " + outAnderr[1]);
                }
            }
        }

        //Delete the snap
        adm.deleteSnapshot(rstInput.getBackupId());

    }

    /**
     * Disables and then drops the table through the hbase shell. Exit statuses are only logged and
     * never checked, so an absent table does not stop the caller's fallback.
     */
    public static void DropTable(TableName table)
        throws Exception
    {
        final String cmd = "echo \"disable '" + escapeShellArgument(table.toString()) + "'\" |  hbase shell -n";
        log.info("Running command: " + cmd);
        // One array is reused, so the second command's output replaces the first's after it has
        // been logged.
        String [] outAnderr = new String[2];
        RunOScommand(cmd, outAnderr);
        log.info("out: " + outAnderr[0] + " err: " + outAnderr[1]);
        final String cmd2 = "echo \"drop '" + escapeShellArgument(table.toString()) + "'\" |  hbase shell -n";
        log.info("Running command: " + cmd2);
        RunOScommand(cmd2, outAnderr);
        log.info("out: " + outAnderr[0] + " err: " + outAnderr[1]);
    }

    /** Runs cmd with sh, keeps its output and error text in outAnderr, and answers its exit status. */
    public static int RunOScommand(String cmd, String [] outAnderr)
        throws Exception
    {
        // The error text goes to a file, so that no pipe fills while the command runs
        File errFile = File.createTempFile("oscommand", ".err");
        // Using sh -c lets the echo-to-hbase-shell pipeline run as one command.
        Process process = new ProcessBuilder("sh", "-c", cmd).redirectError(errFile).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = "";
        outAnderr[0] = "";
        outAnderr[1] = "";
        // Lines are joined with no separator, so output on several lines comes back as one run-on
        // string.
        while ((line = reader.readLine())!= null) {
          outAnderr[0] += line;
        }
        reader.close();
        // Waits only after stdout reaches end of file. Because stderr is going to a file, that
        // read cannot stall on a full error stream.
        int exitStatus = process.waitFor();

        // The error file is read after exit, so it holds all of the command's error text.
        BufferedReader errorReader = new BufferedReader(new FileReader(errFile));
        while ((line = errorReader.readLine())!= null) {
          outAnderr[1] += line;
        }
        errorReader.close();
        // Deletes the temporary error file once it has been read.
        errFile.delete();
        return exitStatus;
    }

    // Escapes a value for a single-quoted hbase shell string inside a double-quoted sh argument
    private static String escapeShellArgument(String value) {
        // The first layer escapes backslash and single quote for the hbase shell string. The
        // second escapes backslash, double quote, $ and backtick for sh. Backslashes are doubled
        // first in each layer so that the escapes added next are not doubled. For a'b the first
        // layer gives a\'b, the second gives a\\'b, and sh passes a\'b to the hbase shell.
        String shellQuoted = value.replace("\\", "\\\\").replace("'", "\\'");
        return shellQuoted.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    /**
     * Bulk-loads every incremental batch found under backupRootDir/<ns~t> into the first target
     * table, or into the first source table when there are no targets. A missing folder only logs.
     */
    public static void restoreIncr(RestoreReq rstInput) throws Exception {
        rstInput.genTableNamesFromTables();
        rstInput.genTableNamesToTables();
        TableName TableToRestore;
        if(rstInput.getToTablesNames() == null || rstInput.getToTablesNames().length == 0)
            TableToRestore = rstInput.getFromTables()[0];
        else
            TableToRestore = rstInput.getToTables()[0];

        DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);

        log.info("Staging location" + rstInput.getBackupRootDir().toString());
        // This folder name matches doBackup's staging, so ns:t gives <root>/ns~t.
        Path BackupRoot =  new Path(rstInput.getBackupRootDir(), rstInput.getFromTablesNames()[0].replace(":", "~"));
        String user = hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir"))).getOwner();
        String group = hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir"))).getGroup();

        // The folder is handed to the owner and group of hbase.rootdir before loading.
        if(hdfsDirUtil.getFsObj().exists(BackupRoot)) {
            hdfsDirUtil.getFsObj().setOwner(BackupRoot, user, group);
            hdfsDirUtil.ChangePermission(BackupRoot.toString(), user, group);

            // A file at …/ns~t/b1/cf/hfile yields …/ns~t/b1, the directory that holds the family
            // folders, which is the layout LoadIncrementalHFiles reads. _SUCCESS markers are
            // skipped, and the set keeps each batch once.
            Set<String> Paths = new HashSet<String>();
            RemoteIterator<LocatedFileStatus> fileStatusListIterator = hdfsDirUtil.getFsObj().listFiles(
                    BackupRoot, true);
            while(fileStatusListIterator.hasNext()){
                LocatedFileStatus fileStatus = fileStatusListIterator.next();
                if(fileStatus.isFile() && !"_SUCCESS".equals(fileStatus.getPath().getName()))
                    Paths.add(fileStatus.getPath().getParent().getParent().toString());
            }

            // The Kerberos login is repeated before bulk loading.
            String strAuthentication = configuration.get("hbase.security.authentication");

            if (!Strings.isNullOrEmpty(strAuthentication) &&
                    strAuthentication.equalsIgnoreCase("kerberos")) {
                AuthKerberos();
            }
            // HashSet order is unspecified, so the batches load in no fixed order.
            for(String  IncrPaths: Paths) {
                //Bulk load here
                log.info("Incremental Path " + IncrPaths);
                LoadIncrementalHFiles blkLoadObj = new LoadIncrementalHFiles(configuration);
                // Passes the two arguments LoadIncrementalHFiles takes: the HFile directory and
                // the target table name.
                blkLoadObj.run(new String[] { IncrPaths, TableToRestore.getNameAsString() });
            }
        } else {
            log.info("There is no incremental data to restore for " + rstInput.getFromTablesNames()[0]);
        }
    }

    public void deleteSnap(String snapID) throws IOException {

        // The snapshot id is passed straight to the admin as the snapshot name.
        adm.deleteSnapshot(snapID);

    }

    /**
     * Copies the shared settings into HbaseIncremental's static fields before ProcessLogs runs, so
     * a connection must already have been set up.
     */
    public static snapoutput WalPlayer(HbaseIncrInput input) throws Exception {
        log.info("WAl player api");
        HbaseIncremental.globalconfig = globalconfig;
        HbaseIncremental.configuration = configuration;
        return HbaseIncremental.ProcessLogs(input);
    }

    /**
     * Flushes the tables one at a time in listing order. An exception stops the tables that have
     * not been flushed yet.
     */
    public void flushAllTables() throws Exception {

        log.info("Flushing all Tables");
        for (HTableDescriptor table : adm.listTables()) {

            log.info(table.getTableName());
            adm.flush(table.getTableName());

        }

    }

    /**
     * Only loads the fixed configuration and connects. Errors are printed and logged but not
     * rethrown.
     */
    public static void main(String[] args) {
        try {
            loadConf();

        } catch (Exception e) {
            log.info(StackTraceUtil.getStackTrace(e));
            e.printStackTrace();
        }
    }


    /**
     * Takes the keytab from hbase.client.keytab.file, or from globalconfig when that key is
     * missing or empty, and logs in as the HBase user from globalconfig. A failed login is only
     * logged, so callers carry on without an exception.
     */
    public static void AuthKerberos() throws Exception {
        log.info("Kerberos auth detected");
        InetAddress ip = InetAddress.getLocalHost();
        log.info("Hostname: " + ip.getHostName());
        String keyTabLocation = null;
        if (configuration.get("hbase.client.keytab.file") != null) {
            keyTabLocation = configuration.get("hbase.client.keytab.file");
        }
        // isNullOrEmpty also covers a key that is present with an empty value.
        if (Strings.isNullOrEmpty(keyTabLocation)) {
            log.info("Couldn't find the required key from the configuration, using the northwind config file");
            keyTabLocation = globalconfig.GetKeytabLocation();
            if (Strings.isNullOrEmpty(keyTabLocation)) {
                throw new Exception("Failed to get keytab location using hbase.client.keytab.file");
            }
        }

        String principal = globalconfig.getHbaseUser();

        // Log the principal without the /_HOST suffix
        log.debug("Principal: " + principal.replaceFirst("/_HOST.*", ""));
        log.debug("Keytab: " + keyTabLocation);
        try {
            // Login returning false and Login throwing both end in the same log line, with no
            // exception for the caller.
            if (!KerberosUtil.Login(principal, keyTabLocation, configuration)) {
                log.info("Failed to login. All attempts failed");
            }
        } catch (Exception e) {
            log.info("Failed to login. All attempts failed");
            log.info(StackTraceUtil.getStackTrace(e));
        }
    }

}
