/*
 * Holds the string parameters of an HBase backup or snapshot request: table, staging location,
 * backup type, a jrDir value and a collect ID. HbaseResource binds it from the /hbase/dobackup and
 * /hbase/snapshot bodies for hbaseUtil.doBackup or hbaseUtil.snapshot.
 */
package inputs;

public class HbaseBackupInput {

	private String table;
	private String staging;
	private String bkptype;
	private String jrDir;
	private String collectID;
	
	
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
	
	
	public String getCollectID() {
		return collectID;
	}
	public void setCollectID(String collectID) {
		this.collectID = collectID;
	}
	public String getJrDir() {
		return jrDir;
	}
	public void setJrDir(String jrDir) {
		this.jrDir = jrDir;
	}
	
	
}
