/*
 * Stand-in for the vendor backup API that Apache HBase 1.4 lacks (see README): called members only.
 * A restore copies each table's exported snapshot back into HBase with ExportSnapshot and clones
 * it into the target table; with check it only verifies the images.
 */
package org.apache.hadoop.hbase.backup;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.BackupAdmin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.snapshot.SnapshotDescriptionUtils;

public class RestoreClient {
	private final Configuration conf;

	public RestoreClient(Configuration conf) {
		this.conf = conf;
	}

	public void restore(String backupRootDir, String backupId, boolean check, TableName[] fromTables,
			TableName[] toTables, boolean overwrite) throws Exception {
		try (Connection connection = ConnectionFactory.createConnection(conf); Admin admin = connection.getAdmin()) {
			for (int i = 0; i < fromTables.length; i++) {
				Path image = BackupAdmin.imageDir(backupRootDir, backupId, fromTables[i]);
				Path snapshotDir = SnapshotDescriptionUtils.getCompletedSnapshotDir(
						BackupAdmin.snapshotName(backupId, fromTables[i]), image);
				// throws when the image holds no readable snapshot
				SnapshotDescriptionUtils.readSnapshotInfo(image.getFileSystem(conf), snapshotDir);
				TableName target = toTables == null ? fromTables[i] : toTables[i];
				if (!check && !overwrite && admin.tableExists(target)) {
					throw new IOException("Table " + target + " exists, and overwrite is not set");
				}
			}
			if (check) {
				return;
			}
			for (int i = 0; i < fromTables.length; i++) {
				TableName target = toTables == null ? fromTables[i] : toTables[i];
				String snapshot = BackupAdmin.snapshotName(backupId, fromTables[i]);
				if (admin.tableExists(target)) {
					if (admin.isTableEnabled(target)) {
						admin.disableTable(target);
					}
					admin.deleteTable(target);
				}
				BackupAdmin.exportSnapshot(conf, snapshot, BackupAdmin.imageDir(backupRootDir, backupId, fromTables[i]),
						new Path(conf.get("hbase.rootdir")));
				try {
					admin.cloneSnapshot(snapshot, target);
				} finally {
					admin.deleteSnapshot(snapshot);
				}
			}
		}
	}
}
