/*
 * Stand-in for the vendor backup API that Apache HBase 1.4 lacks (see README): called members only.
 */
package org.apache.hadoop.hbase.backup;

import java.util.List;

import org.apache.hadoop.hbase.TableName;

public class BackupRequest {
	private BackupType type;
	private List<TableName> tableList;
	private String targetRootDir;

	public BackupRequest setBackupType(BackupType type) {
		this.type = type;
		return this;
	}

	public BackupType getBackupType() {
		return type;
	}

	public BackupRequest setTableList(List<TableName> tableList) {
		this.tableList = tableList;
		return this;
	}

	public List<TableName> getTableList() {
		return tableList;
	}

	public BackupRequest setTargetRootDir(String targetRootDir) {
		this.targetRootDir = targetRootDir;
		return this;
	}

	public String getTargetRootDir() {
		return targetRootDir;
	}
}
