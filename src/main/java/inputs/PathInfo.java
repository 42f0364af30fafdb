/*
 * A mutable bean for one path. The static lister fills it from a FileStatus and nests children
 * under directories; setAttrs reads owner, group, permission and times from it.
 */
package inputs;

import java.util.List;

/**
 * One HDFS path: what /hadoop/hdfs lists (with its children) and what /hadoop/setattrs applies.
 * The permission is octal text such as "755"; a time of 0 is left unchanged by setattrs.
 */
public class PathInfo {
	private String path;
	private boolean directory;
	/**
	 * A file's length, or for a listed directory the total bytes under it.
	 */
	private long size;
	private String owner;
	private String group;
	private String permission;
	/**
	 * Milliseconds, as FileStatus reports them.
	 */
	private long modificationTime;
	private long accessTime;
	/**
	 * Null for files and for folders cut off by the depth limit; otherwise it holds only the
	 * children that passed the listing filters.
	 */
	private List<PathInfo> children;

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public boolean isDirectory() {
		return directory;
	}
	public void setDirectory(boolean directory) {
		this.directory = directory;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getPermission() {
		return permission;
	}
	public void setPermission(String permission) {
		this.permission = permission;
	}
	public long getModificationTime() {
		return modificationTime;
	}
	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
	}
	public long getAccessTime() {
		return accessTime;
	}
	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}
	public List<PathInfo> getChildren() {
		return children;
	}
	public void setChildren(List<PathInfo> children) {
		this.children = children;
	}
}
