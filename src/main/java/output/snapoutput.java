/*
 * Describes an HBase snapshot by name, creation time, table name, version number, target root
 * directory and log-collect file name. The constructor fills every field except logCollectFile,
 * which stays null until its setter runs.
 */
package output;

public class snapoutput {
 
	private String snapname;
	private long creationTime;
	private String TableName;
	private int   version;
	private String targetRootDir;
	private String logCollectFile;
	
	/**
	 * Arguments map in order: snapname, time to creationTime, tname to TableName, version, and
	 * path to targetRootDir.
	 */
	public snapoutput(String snapname, long time,String tname, int version,String path){
		this.snapname = snapname;
		this.creationTime = time;
		this.TableName = tname;
		this.version = version;
		this.targetRootDir = path;
	}
	public String getSnapname() {
		return snapname;
	}
	public void setSnapname(String snapname) {
		this.snapname = snapname;
	}
	public long getCreationTime() {
		return creationTime;
	}
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	public String getTableName() {
		return TableName;
	}
	public void setTableName(String tableName) {
		TableName = tableName;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getTargetRootDir() {
		return targetRootDir;
	}
	public void setTargetRootDir(String targetRootDir) {
		this.targetRootDir = targetRootDir;
	}
	public String getLogCollectFile() {
		return logCollectFile;
	}
	public void setLogCollectFile(String logCollectFile) {
		this.logCollectFile = logCollectFile;
	}
}
