/*
 * Stand-in for the vendor backup API that Apache HBase 1.4 lacks (see README): called members only.
 */
package org.apache.hadoop.hbase.backup;

public enum BackupType {
	FULL, INCREMENTAL
}
