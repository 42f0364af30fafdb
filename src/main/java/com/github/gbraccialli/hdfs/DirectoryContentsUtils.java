/*
 * Wraps Hadoop FileSystem work for the service. A single process-wide instance opens one
 * FileSystem from IConfiguration: it logs in with a Kerberos keytab when the site files ask for
 * kerberos and a keytab is set, and otherwise connects as the configured Hadoop user. The instance
 * methods for racks, concat, attributes, deletes, ACLs, ownership and sizes all run on that one
 * FileSystem. The tree listing is static instead: each call opens and closes its own FileSystem
 * from the request's conf folder and doAs user, then recurses with per-request depth, size, file
 * and exclude filters. loadConf turns a folder's site files into a Configuration for both paths.
 */
package com.github.gbraccialli.hdfs;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import configuration.IConfiguration;

import inputs.HDFSInput;
import inputs.HadoopConcatInput;
import inputs.HdfsAclInput;
import inputs.HdfsDeleteInput;
import inputs.PathInfo;
import inputs.rackpath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;

import util.KerberosUtil;

/**
 * The HDFS work of the service, on one shared FileSystem that the settings describe.
 */
public class DirectoryContentsUtils {
	/**
	 * Only these two site files are read from a conf folder. A missing file is skipped, leaving
	 * whatever a bare Configuration holds.
	 */
	private static final String[] HADOOP_CONF_FILES = { "core-site.xml", "hdfs-site.xml" };
	private static final Logger log = Logger.getLogger(DirectoryContentsUtils.class);
	/**
	 * Built by the first call to instance and shared by every later caller.
	 */
	private static DirectoryContentsUtils tool;

	/**
	 * Opened once in the constructor and shared by all instance methods; this class never closes
	 * it.
	 */
	private final FileSystem fs;

	private DirectoryContentsUtils(IConfiguration config) throws Exception {
		// as hbaseUtil does, the process acts as the Hadoop user, whichever of the two opens first;
		// a user that the process chose before (HbaseIncremental.main's hbase) stays
		if (System.getProperty("HADOOP_USER_NAME") == null) {
			System.setProperty("HADOOP_USER_NAME", config.getHadoopUser());
		}
		// Site files are loaded first, so the explicit URI and ticket cache set below override any
		// value they carry.
		Configuration conf = loadConf(config.gethadoopConfDir());
		if (!Strings.isNullOrEmpty(config.gethadoopURI())) {
			conf.set(FileSystem.FS_DEFAULT_NAME_KEY, config.gethadoopURI());
		}
		if (!Strings.isNullOrEmpty(config.getKerberosTicket())) {
			conf.set("hadoop.security.kerberos.ticket.cache.path", config.getKerberosTicket());
		}
		// Both conditions are needed for the keytab login. With kerberos but no keytab, the else
		// branch still asks for the file system as the named user.
		if ("kerberos".equalsIgnoreCase(conf.get("hadoop.security.authentication"))
				&& !Strings.isNullOrEmpty(config.GetKeytabLocation())) {
			KerberosUtil.Login(config.getHadoopUser(), config.GetKeytabLocation(), conf);
			// After the login the file system takes the logged-in identity, so no user name is
			// passed.
			fs = FileSystem.get(conf);
		} else {
			fs = FileSystem.get(FileSystem.getDefaultUri(conf), conf, config.getHadoopUser());
		}
		log.info("HDFS " + fs.getUri() + " opened as " + config.getHadoopUser());
	}

	/**
	 * Synchronized, so that concurrent first requests build only one instance. Only the first
	 * call's config is used; later calls get the existing instance whatever they pass.
	 */
	public static synchronized DirectoryContentsUtils instance(IConfiguration config) throws Exception {
		if (tool == null) {
			tool = new DirectoryContentsUtils(config);
		}
		return tool;
	}

	/**
	 * With a null confDir, java.io.File treats each name as a single path, so the files are looked
	 * up relative to the working directory.
	 */
	private static Configuration loadConf(String confDir) {
		Configuration conf = new Configuration();
		for (String file : HADOOP_CONF_FILES) {
			File f = new File(confDir, file);
			if (f.exists()) {
				conf.addResource(new Path(f.getAbsolutePath()));
			}
		}
		return conf;
	}

	public FileSystem getFsObj() {
		return fs;
	}

	/**
	 * The tree under input's path, read with its own file system from the input's confDir, as its
	 * doAs user.
	 */
	public static PathInfo GSONGet(HDFSInput input) throws Exception {
		Configuration conf = loadConf(input.getConfDir());
		// newInstance rather than get, so this per-request file system is not the cached shared
		// one and closing it in the finally block cannot close anyone else's.
		FileSystem hdfs = FileSystem.newInstance(FileSystem.getDefaultUri(conf), conf, input.getDoAs());
		try {
			// The requested path is level 0; its children are level 1.
			return list(hdfs, hdfs.getFileStatus(new Path(input.getPath())), input, 0);
		} finally {
			hdfs.close();
		}
	}

	/**
	 * A file's size is its length. A directory's size is the total byte length under it from
	 * getContentSummary, taken before any filtering, so it also counts hidden or excluded files.
	 * The depth check comes after that, so with a threshold of 2 a folder at level 2 keeps its
	 * total size but gets null children. A threshold of -1 turns that limit off.
	 */
	private static PathInfo list(FileSystem hdfs, FileStatus status, HDFSInput input, int level) throws IOException {
		PathInfo info = toPathInfo(status);
		if (!status.isDirectory()) {
			return info;
		}
		info.setSize(hdfs.getContentSummary(status.getPath()).getLength());
		if (input.getMaxLevelThreshold() != -1 && level >= input.getMaxLevelThreshold()) {
			return info;
		}
		List<PathInfo> children = new ArrayList<PathInfo>();
		for (FileStatus child : hdfs.listStatus(status.getPath())) {
			if ((child.isFile() && !input.isShowFiles()) || (input.getExcludeList() != null
					&& input.getExcludeList().contains(Path.getPathWithoutSchemeAndAuthority(child.getPath()).toString()))) {
				continue;
			}
			PathInfo childInfo = list(hdfs, child, input, level + 1);
			// The size filter applies to the child's own result after its subtree was built. A
			// folder under the threshold is dropped together with everything below it.
			if (input.getMinSizeThreshold() == -1 || childInfo.getSize() >= input.getMinSizeThreshold()) {
				children.add(childInfo);
			}
		}
		info.setChildren(children);
		return info;
	}

	private static PathInfo toPathInfo(FileStatus status) {
		PathInfo info = new PathInfo();
		info.setPath(Path.getPathWithoutSchemeAndAuthority(status.getPath()).toString());
		info.setDirectory(status.isDirectory());
		info.setSize(status.getLen());
		info.setOwner(status.getOwner());
		info.setGroup(status.getGroup());
		// toShort carries the permission bits, so rw-r----- becomes "640". The sticky bit adds a
		// leading digit, as in "1777".
		info.setPermission(Integer.toOctalString(status.getPermission().toShort()));
		info.setModificationTime(status.getModificationTime());
		info.setAccessTime(status.getAccessTime());
		return info;
	}

	public String getRack(rackpath path) throws IOException {
		return getRack(path.getPath());
	}

	/** The racks of the datanodes that hold the file's blocks, comma separated. */
	public String getRack(String path) throws IOException {
		FileStatus status = fs.getFileStatus(new Path(path));
		TreeSet<String> racks = new TreeSet<String>();
		for (BlockLocation block : fs.getFileBlockLocations(status, 0, status.getLen())) {
			for (String topologyPath : block.getTopologyPaths()) {
				// Each topology path ends in the node, so dropping the last segment leaves its
				// rack: "/rack1/host:port" gives "/rack1". The TreeSet removes duplicates across
				// blocks and replicas and sorts the racks.
				racks.add(topologyPath.substring(0, topologyPath.lastIndexOf('/')));
			}
		}
		return Joiner.on(",").join(racks);
	}

	/**
	 * Joins the part files (a folder's files, or a glob), in name order, into FinalPath. Across an
	 * encryption zone their bytes are copied, as HDFS concat cannot cross it; either way the parts
	 * are gone afterwards.
	 */
	public void ConcatFiles(HadoopConcatInput input) throws IOException {
		// globStatus gives null when a plain path does not exist. When the pattern matches exactly
		// one folder, that folder's listing replaces the match. Subfolders never become parts,
		// since only files are kept below.
		FileStatus[] matches = fs.globStatus(new Path(input.getPartFilePath()));
		if (matches != null && matches.length == 1 && matches[0].isDirectory()) {
			matches = fs.listStatus(matches[0].getPath());
		}
		List<Path> parts = new ArrayList<Path>();
		for (FileStatus match : matches == null ? new FileStatus[0] : matches) {
			if (match.isFile()) {
				parts.add(match.getPath());
			}
		}
		if (parts.isEmpty()) {
			throw new FileNotFoundException("No part files at " + input.getPartFilePath());
		}
		Path target = new Path(input.getFinalPath());
		// The target is checked before any part is touched, so a clash leaves the parts as they
		// were.
		if (fs.exists(target)) {
			throw new IOException(target + " already exists");
		}
		fs.mkdirs(target.getParent());
		Path[] sorted = parts.toArray(new Path[parts.size()]);
		// Paths compare by their text, so parts join in name order: p-1, p-2, p-3 whatever order
		// they were listed in. This order is not numeric, so p-10 sorts before p-2.
		Arrays.sort(sorted);
		if (Boolean.TRUE.equals(input.getEncryptZoneDestination())) {
			// Overwrite is false, so the create fails if the target appeared after the exists
			// check.
			FSDataOutputStream out = fs.create(target, false);
			try {
				for (Path part : sorted) {
					FSDataInputStream in = fs.open(part);
					// The false argument keeps out open across all parts; each input is closed
					// right after its copy.
					IOUtils.copyBytes(in, out, fs.getConf(), false);
					in.close();
				}
			} finally {
				out.close();
			}
			// Parts are deleted only after every copy succeeded and the output was closed. A
			// failing copy throws past this loop and leaves the parts in place.
			for (Path part : sorted) {
				fs.delete(part, false);
			}
		} else {
			// HDFS concat joins files of one folder only: join into the first part, then move it
			if (sorted.length > 1) {
				// concat appends the other parts to sorted[0] and removes them. With one part
				// there is nothing to join, and it is only moved.
				fs.concat(sorted[0], Arrays.copyOfRange(sorted, 1, sorted.length));
			}
			fs.rename(sorted[0], target);
		}
	}

	/** Applies the owner, group, permission and times that the PathInfo carries to its path. */
	public void setAttrs(PathInfo input) throws IOException {
		Path path = new Path(input.getPath());
		// Passing only one of the two is allowed, because HDFS setOwner leaves a null owner or
		// group unchanged.
		if (input.getOwner() != null || input.getGroup() != null) {
			fs.setOwner(path, input.getOwner(), input.getGroup());
		}
		if (input.getPermission() != null) {
			// FsPermission parses the text as octal, so "640" gives rw-r-----.
			fs.setPermission(path, new FsPermission(input.getPermission()));
		}
		// A time of 0 means not given and becomes -1, which setTimes leaves unchanged. For
		// example, modificationTime 1500000000000 with accessTime 0 calls setTimes(path,
		// 1500000000000, -1).
		if (input.getModificationTime() != 0 || input.getAccessTime() != 0) {
			fs.setTimes(path, input.getModificationTime() == 0 ? -1 : input.getModificationTime(),
					input.getAccessTime() == 0 ? -1 : input.getAccessTime());
		}
	}

	public void deleteFiles(HdfsDeleteInput input) throws IOException {
		// A null recurse counts as false. delete returns false for a missing path, which is turned
		// into FileNotFoundException.
		if (!fs.delete(new Path(input.getPath()), Boolean.TRUE.equals(input.getRecurse()))) {
			throw new FileNotFoundException(input.getPath() + " was not deleted");
		}
	}

	public String getAcl(HdfsAclInput input) throws IOException {
		// Each entry is joined in its own text form, for example "user:alice:r--,group:staff:rw-".
		return Joiner.on(",").join(fs.getAclStatus(new Path(input.getPath())).getEntries());
	}

	public void setAcl(HdfsAclInput input) throws IOException {
		// The true argument makes the parser read the permission part of each entry. setAcl
		// replaces the path's whole ACL with the parsed entries.
		fs.setAcl(new Path(input.getPath()), AclEntry.parseAclSpec(input.getAclSpec(), true));
	}

	/** Sets owner and group on the path and everything under it. */
	public void ChangePermission(String path, String user, String group) throws IOException {
		Path p = new Path(path);
		fs.setOwner(p, user, group);
		// The owner is set before descending. Each child's full path string is passed back in, so
		// the recursion is as deep as the tree.
		if (fs.getFileStatus(p).isDirectory()) {
			for (FileStatus child : fs.listStatus(p)) {
				ChangePermission(child.getPath().toString(), user, group);
			}
		}
	}

	public long getSize(String path) throws IOException {
		// The total byte length of the files under the path, or a file's own length.
		return fs.getContentSummary(new Path(path)).getLength();
	}
}
