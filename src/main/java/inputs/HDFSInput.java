/*
 * Holds the options for an HDFS directory listing: a Hadoop configuration directory, a start path,
 * a level limit, a minimum size, an exclusion list, a show-files flag, a verbose flag and a doAs
 * user name. hadooputil hands it to DirectoryContentsUtils.GSONGet, either bound from a request
 * body or built with its defaults.
 */
package inputs;

import java.util.List;

public class HDFSInput{
    private String confDir;
    private String path;
    private int maxLevelThreshold;
    private long minSizeThreshold;
    private List<String> excludeList;
    
    private boolean showFiles;
    private boolean verbose;
    
    private String doAs;
	public String getConfDir() {
		return confDir;
	}
	/**
	 * Defaults are configuration from /etc/hadoop/conf, listing from /, both thresholds -1, files
	 * shown, verbose off, doAs hdfs and no exclusion list; /hadoop/hdfs2 lists with exactly these.
	 */
	public HDFSInput(){
		confDir = "/etc/hadoop/conf";
		path = "/";
		maxLevelThreshold = -1;
		minSizeThreshold = -1;
		showFiles = true;
	    verbose = false;
	    doAs = "hdfs";
	    this.excludeList = null;
	}
	public void setConfDir(String confDir) {
		this.confDir = confDir;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getMaxLevelThreshold() {
		return maxLevelThreshold;
	}
	public void setMaxLevelThreshold(int maxLevelThreshold) {
		this.maxLevelThreshold = maxLevelThreshold;
	}
	public long getMinSizeThreshold() {
		return minSizeThreshold;
	}
	public void setMinSizeThreshold(long minSizeThreshold) {
		this.minSizeThreshold = minSizeThreshold;
	}
	
	public boolean isShowFiles() {
		return showFiles;
	}
	public void setShowFiles(boolean showFiles) {
		this.showFiles = showFiles;
	}
	public boolean isVerbose() {
		return verbose;
	}
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public String getDoAs() {
		return doAs;
	}
	public void setDoAs(String doAs) {
		this.doAs = doAs;
	}
	
	/**
	 * Returns the stored list itself, so changes made through it reach this object; null until
	 * setExcludeList runs.
	 */
	public List<String> getExcludeList() {
		return this.excludeList;
	}
	
	public void setExcludeList(List<String> list) {
		this.excludeList = list;
	}
}
