/*
 * Stand-in for the vendor backup API that Apache HBase 1.4 lacks (see README): called members only.
 */
package org.apache.hadoop.hbase.backup;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.TableName;

/** One backup's record; the tables are kept as text so that gson writes them plainly. */
public class BackupInfo {
	private String backupId;
	private BackupType type;
	private String targetRootDir;
	private String tables;
	private String state;
	private int progress;
	private long startTs;
	private long endTs;
	private String failedMsg;

	public BackupInfo() {
	}

	public BackupInfo(String backupId, BackupRequest request) {
		List<String> names = new ArrayList<String>();
		for (TableName table : request.getTableList()) {
			names.add(table.getNameAsString());
		}
		this.backupId = backupId;
		this.type = request.getBackupType();
		this.targetRootDir = request.getTargetRootDir();
		this.tables = String.join(",", names);
		this.state = "RUNNING";
		this.startTs = System.currentTimeMillis();
	}

	public String getJobId() {
		return backupId;
	}

	public String getTargetRootDir() {
		return targetRootDir;
	}

	public String getTableListAsString() {
		return tables;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void finish(String failedMsg) {
		this.state = failedMsg == null ? "COMPLETE" : "FAILED";
		this.failedMsg = failedMsg;
		this.endTs = System.currentTimeMillis();
	}
}
