/*
 * Carries the parameters for hbaseUtil.WalPlayer, bound from the /hbase/walplayer body: table
 * name, start timestamp, output location, log-collect and collect file names, a last timestamp, a
 * jrdir value and a leastTime. The fields are public and also have getters and setters, so both
 * routes read and write the same values.
 */
package inputs;

public class HbaseIncrInput {

        public String tablename = null;
        /**
         * Both Long fields start at zero rather than null, so an object whose setter never runs
         * reads back 0; passing null to the setter replaces that.
         */
        public Long    starttimestamp = new Long(0);
        public String outputlocation = null;
        public String logCollectFile = null;
        public String collectFile;
	/**
	 * Unlike starttimestamp, the last timestamp is kept as a string and starts null.
	 */
	public String lastTimestamp = null;
	public String jrdir = null;
	public Long leastTime = new Long(0);
	public String getTablename() {
		return tablename;
	}
	public void setTablename(String tablename) {
		this.tablename = tablename;
	}
	public Long getStarttimestamp() {
		return starttimestamp;
	}
	public void setStarttimestamp(Long starttimestamp) {
		this.starttimestamp = starttimestamp;
	}
	public String getOutputlocation() {
		return outputlocation;
	}
	public void setOutputlocation(String outputlocation) {
		this.outputlocation = outputlocation;
	}
	public String getLogCollectFile() {
		return logCollectFile;
	}
	public void setLogCollectFile(String logCollectFile) {
		this.logCollectFile = logCollectFile;
	}
	public String getJrdir() {
		return jrdir;
	}
	public void setJrdir(String jrdir) {
		this.jrdir = jrdir;
	}
	public String getCollectFile() {
		return collectFile;
	}
	public void setCollectFile(String collectFile) {
		this.collectFile = collectFile;
	}

public String getLastTimestamp() {
        return lastTimestamp;

}
public void setLastTimestamp(String laststamp) {
	this.lastTimestamp = laststamp;
}
public Long getLeastTime(){
	return leastTime;
}
public void setLeastTime(Long leastTime) {
	this.leastTime=leastTime;
}
}
