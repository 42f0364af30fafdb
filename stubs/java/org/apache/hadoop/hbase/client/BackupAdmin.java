/*
 * Stand-in for the vendor backup API that Apache HBase 1.4 lacks (see README): called members only.
 * A FULL backup snapshots each table and exports the snapshot with ExportSnapshot under the
 * request's target dir; history, state and progress are kept in memory.
 */
package org.apache.hadoop.hbase.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.backup.BackupInfo;
import org.apache.hadoop.hbase.backup.BackupRequest;
import org.apache.hadoop.hbase.backup.BackupType;
import org.apache.hadoop.hbase.snapshot.ExportSnapshot;

public class BackupAdmin implements Closeable {
	private static final List<BackupInfo> history = new ArrayList<BackupInfo>();
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private final Connection connection;

	public BackupAdmin(Connection connection) {
		this.connection = connection;
	}

	/** Where a backup keeps one table's exported snapshot. */
	public static Path imageDir(String targetRootDir, String backupId, TableName table) {
		return new Path(targetRootDir, backupId + "/" + table.getNamespaceAsString() + "/" + table.getQualifierAsString());
	}

	public static String snapshotName(String backupId, TableName table) {
		return "snapshot_" + backupId + "_" + table.getNamespaceAsString() + "_" + table.getQualifierAsString();
	}

	/** Copies a snapshot with ExportSnapshot, from the cluster or from an exported image (from). */
	public static void exportSnapshot(Configuration conf, String snapshot, Path from, Path to) throws Exception {
		// qualified paths: ExportSnapshot closes a shared FileSystem when given a path without a scheme
		FileSystem fs = FileSystem.get(conf);
		List<String> args = new ArrayList<String>(Arrays.asList("-snapshot", snapshot, "-copy-to",
				fs.makeQualified(to).toString(), "-overwrite"));
		if (from != null) {
			args.add("-copy-from");
			args.add(fs.makeQualified(from).toString());
		}
		ExportSnapshot export = new ExportSnapshot();
		export.setConf(new Configuration(conf));
		if (export.run(args.toArray(new String[args.size()])) != 0) {
			throw new IOException("ExportSnapshot failed: " + args);
		}
	}

	public String backupTables(BackupRequest request) throws IOException {
		try {
			return backupTablesAsync(request).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IOException(e);
		}
	}

	/** Records the backup in the history at once, then makes it in the background. */
	public Future<String> backupTablesAsync(final BackupRequest request) {
		final BackupInfo info = new BackupInfo("backup_" + System.currentTimeMillis(), request);
		synchronized (history) {
			history.add(0, info);
		}
		return worker.submit(() -> {
			info.finish(makeBackup(info, request));
			return info.getJobId();
		});
	}

	/** Makes the backup's images; returns why it failed, or null. */
	private String makeBackup(BackupInfo info, BackupRequest request) {
		String backupId = info.getJobId();
		if (request.getBackupType() != BackupType.FULL) {
			return "Only the vendor's backup system makes " + request.getBackupType()
					+ " images; this stand-in makes FULL ones";
		}
		try (Admin admin = connection.getAdmin()) {
			List<TableName> tables = request.getTableList();
			for (int i = 0; i < tables.size(); i++) {
				String snapshot = snapshotName(backupId, tables.get(i));
				admin.snapshot(snapshot, tables.get(i));
				try {
					exportSnapshot(connection.getConfiguration(), snapshot, null,
							imageDir(request.getTargetRootDir(), backupId, tables.get(i)));
				} finally {
					admin.deleteSnapshot(snapshot);
				}
				info.setProgress((i + 1) * 100 / tables.size());
			}
			return null;
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** The last n backups, newest first. */
	public List<BackupInfo> getHistory(int n) {
		synchronized (history) {
			return new ArrayList<BackupInfo>(history.subList(0, Math.min(n, history.size())));
		}
	}

	public BackupInfo getBackupInfo(String backupId) throws IOException {
		synchronized (history) {
			for (BackupInfo info : history) {
				if (info.getJobId().equals(backupId)) {
					return info;
				}
			}
		}
		throw new IOException("No backup " + backupId);
	}

	public int getProgress(String backupId) throws IOException {
		return getBackupInfo(backupId).getProgress();
	}

	/** Deletes each backup's images and drops it from the history; answers how many were deleted. */
	public int deleteBackups(String[] backupIds) throws IOException {
		for (String backupId : backupIds) {
			BackupInfo info = getBackupInfo(backupId);
			FileSystem.get(connection.getConfiguration()).delete(new Path(info.getTargetRootDir(), backupId), true);
			synchronized (history) {
				history.remove(info);
			}
		}
		return backupIds.length;
	}

	@Override
	public void close() {
	}
}
