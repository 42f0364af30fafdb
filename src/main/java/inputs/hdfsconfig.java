/*
 * Stores /etc/hadoop/conf and / in two private fields with no accessors.
 */
package inputs;

public class hdfsconfig {
	private String confDir;
	private String path;
	public hdfsconfig(){
		confDir = "/etc/hadoop/conf";
		path = "/";
	}
}
