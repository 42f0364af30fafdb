/*
 * Holds a table, staging location, backup type and backup ID as strings, each null until its
 * setter runs; HbaseResource's restore endpoints take RestoreReq rather than this class.
 */
package inputs;

public class HbaseRestoreInput {

	private String table;
	private String staging;
	private String bkptype;
	private String backupID;
	
	
	public String getStaging() {
		return staging;
	}
	public void setStaging(String staging) {
		this.staging = staging;
	}
	public String getBkptype() {
		return bkptype;
	}
	public void setBkptype(String bkptype) {
		this.bkptype = bkptype;
	}
	public String getTable() {
		return table;
	}
	public void setTable(String table) {
		this.table = table;
	}
	public String getBackupID() {
		return backupID;
	}
	public void setBackupID(String backupID) {
		this.backupID = backupID;
	}

	
}
