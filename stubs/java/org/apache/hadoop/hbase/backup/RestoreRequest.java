/*
 * Stand-in for the vendor backup API that Apache HBase 1.4 lacks (see README): called members only.
 */
package org.apache.hadoop.hbase.backup;

import org.apache.hadoop.hbase.TableName;

public class RestoreRequest {
	private String backupId;
	private boolean check;
	private boolean overwrite;
	private TableName[] fromTables;
	private TableName[] toTables;

	/** inputs.RestoreReq overrides it and keeps the dir itself. */
	public RestoreRequest setBackupRootDir(String backupRootDir) {
		// The root dir is dropped here, unlike the library's RestoreRequest, which keeps it for
		// the restore.
		return this;
	}

	public String getBackupId() {
		return backupId;
	}

	public RestoreRequest setBackupId(String backupId) {
		this.backupId = backupId;
		return this;
	}

	public boolean isCheck() {
		return check;
	}

	public RestoreRequest setCheck(boolean check) {
		this.check = check;
		return this;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public RestoreRequest setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
		return this;
	}

	public TableName[] getFromTables() {
		return fromTables;
	}

	public RestoreRequest setFromTables(TableName[] fromTables) {
		this.fromTables = fromTables;
		return this;
	}

	public TableName[] getToTables() {
		return toTables;
	}

	public RestoreRequest setToTables(TableName[] toTables) {
		this.toTables = toTables;
		return this;
	}
}
