/*
 * Names an HDFS path and a recurse flag for DirectoryContentsUtils.deleteFiles; recurse is a
 * Boolean, so it stays null until set.
 */
package inputs;

public class HdfsDeleteInput {
	    String path;
	    
	    Boolean recurse;

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public Boolean getRecurse() {
			return recurse;
		}

		public void setRecurse(Boolean recurse) {
			this.recurse = recurse;
		}
	    
}
