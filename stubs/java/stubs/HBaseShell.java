/*
 * Stand-in for "hbase shell -n", started by stubs/bin/hbase: it reads the shell lines that
 * valleDex.hbaseUtil pipes to it (clone_snapshot, restore_snapshot, disable, drop) from stdin and
 * runs each with the HBase Admin API, with hbase-site.xml from $HBASE_CONF_DIR, else
 * /etc/hbase/conf. Like the shell with -n, it exits with 1 when a command fails.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;

public class HBaseShell {

	public static void main(String[] args) throws Exception {
		String confDir = System.getenv("HBASE_CONF_DIR");
		Configuration conf = HBaseConfiguration.create();
		conf.addResource(new Path(new File(confDir == null ? "/etc/hbase/conf" : confDir, "hbase-site.xml").getAbsolutePath()));
		int status = 0;
		Connection connection = ConnectionFactory.createConnection(conf);
		try {
			Admin admin = connection.getAdmin();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				try {
					run(admin, line.trim());
				} catch (Exception e) {
					System.err.println("ERROR: " + e.getMessage());
					status = 1;
				}
			}
			admin.close();
		} finally {
			connection.close();
		}
		System.exit(status);
	}

	static void run(Admin admin, String line) throws Exception {
		String command = line.split("\\s+", 2)[0];
		List<String> args = quoted(line.substring(command.length()));
		// Only these four commands with single-quoted arguments are accepted, unlike the real
		// shell, which takes any command and also takes double-quoted names.
		if (command.equals("clone_snapshot") && args.size() == 2) {
			admin.cloneSnapshot(args.get(0), TableName.valueOf(args.get(1)));
		} else if (command.equals("restore_snapshot") && args.size() == 1) {
			admin.restoreSnapshot(args.get(0));
		} else if (command.equals("disable") && args.size() == 1) {
			admin.disableTable(TableName.valueOf(args.get(0)));
		} else if (command.equals("drop") && args.size() == 1) {
			admin.deleteTable(TableName.valueOf(args.get(0)));
		} else {
			throw new IllegalArgumentException("Unsupported command: " + line);
		}
		System.out.println("0 row(s)");
	}

	/** The single-quoted arguments of a shell line, with \\ and \' unescaped. */
	static List<String> quoted(String text) {
		List<String> args = new ArrayList<String>();
		StringBuilder current = null;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (current == null) {
				if (c == '\'') {
					current = new StringBuilder();
				}
			} else if (c == '\\' && i + 1 < text.length()) {
				current.append(text.charAt(++i));
			} else if (c == '\'') {
				args.add(current.toString());
				current = null;
			} else {
				current.append(c);
			}
		}
		return args;
	}
}
