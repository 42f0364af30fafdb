package inputs;

/**
 * The body of getacl and setacl: a path, and for setacl the entries.
 */
public class HdfsAclInput {
	private String path;
	// ACL entries in the aclSpec text form, e.g. "user:alice:r-x,group:staff:r--"
	private String aclSpec;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAclSpec() {
		return aclSpec;
	}

	public void setAclSpec(String aclSpec) {
		this.aclSpec = aclSpec;
	}
}
