/*
 * Stand-in for the vendor backup API that Apache HBase 1.4 lacks (see README): called members only.
 */
package org.apache.hadoop.hbase.backup;

import org.apache.hadoop.conf.Configuration;

public class BackupRestoreClientFactory {
	public static RestoreClient getRestoreClient(Configuration conf) {
		return new RestoreClient(conf);
	}
}
