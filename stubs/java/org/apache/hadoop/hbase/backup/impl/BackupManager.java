/*
 * Stand-in for the vendor backup API that Apache HBase 1.4 lacks (see README): called members only.
 */
package org.apache.hadoop.hbase.backup.impl;

import org.apache.hadoop.conf.Configuration;

/** Holds the backup system's state in the vendor build; here the state lives in BackupAdmin. */
public class BackupManager {
	public BackupManager(Configuration conf) {
	}
}
