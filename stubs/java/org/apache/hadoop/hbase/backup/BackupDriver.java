/*
 * Stand-in for the vendor backup API that Apache HBase 1.4 lacks (see README): called members only.
 */
package org.apache.hadoop.hbase.backup;

import org.apache.hadoop.conf.Configured;

/** The command-line backup tool; the service only hands it a configuration. */
public class BackupDriver extends Configured {
}
