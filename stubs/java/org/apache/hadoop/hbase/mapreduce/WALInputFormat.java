/*
 * Stand-in for the vendor's WAL input (see README), which reads a list of WAL files joined with
 * wal.input.separator where HBase 1.4's own class takes one path. Same name and package, so the
 * service's classes come before HBase's jar and WALPlayer reads through this one. Each file of
 * the list, or of a folder in it, is one split, read with HBase's WAL reader between
 * wal.start.time and wal.end.time.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.wal.WAL;
import org.apache.hadoop.hbase.wal.WALFactory;
import org.apache.hadoop.hbase.wal.WALKey;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class WALInputFormat extends InputFormat<WALKey, WALEdit> {
	public static final String START_TIME_KEY = "wal.start.time";
	public static final String END_TIME_KEY = "wal.end.time";

	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException {
		Configuration conf = context.getConfiguration();
		String separator = Pattern.quote(conf.get("wal.input.separator", ","));
		List<InputSplit> splits = new ArrayList<InputSplit>();
		for (Path list : FileInputFormat.getInputPaths(context)) {
			// WALPlayer makes one Path of the list, which folds the "//" of each later
			// "scheme://authority/" into "/": give it back.
			URI uri = list.toUri();
			String items = uri.getAuthority() == null ? list.toString() : list.toString().replace(
					uri.getScheme() + ":/" + uri.getAuthority() + "/", uri.getScheme() + "://" + uri.getAuthority() + "/");
			for (String item : items.split(separator)) {
				if (item.isEmpty()) {
					continue;
				}
				Path path = new Path(item);
				// a file lists as itself, a folder as its entries
				for (FileStatus file : path.getFileSystem(conf).listStatus(path)) {
					if (file.isFile()) {
						splits.add(new FileSplit(file.getPath(), 0, file.getLen(), new String[0]));
					}
				}
			}
		}
		return splits;
	}

	@Override
	public RecordReader<WALKey, WALEdit> createRecordReader(InputSplit split, TaskAttemptContext context) {
		return new RecordReader<WALKey, WALEdit>() {
			private WAL.Reader reader;
			private WAL.Entry entry;
			private long length, startTime, endTime;

			@Override
			public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
				Configuration conf = context.getConfiguration();
				Path path = ((FileSplit) split).getPath();
				length = ((FileSplit) split).getLength();
				startTime = conf.getLong(START_TIME_KEY, Long.MIN_VALUE);
				endTime = conf.getLong(END_TIME_KEY, Long.MAX_VALUE);
				reader = WALFactory.createReader(path.getFileSystem(conf), path, conf);
			}

			@Override
			public boolean nextKeyValue() throws IOException {
				do {
					entry = reader.next();
				} while (entry != null
						&& (entry.getKey().getWriteTime() < startTime || entry.getKey().getWriteTime() > endTime));
				return entry != null;
			}

			@Override
			public WALKey getCurrentKey() {
				return entry.getKey();
			}

			@Override
			public WALEdit getCurrentValue() {
				return entry.getEdit();
			}

			@Override
			public float getProgress() throws IOException {
				return length == 0 ? 1 : Math.min(1, reader.getPosition() / (float) length);
			}

			@Override
			public void close() throws IOException {
				if (reader != null) {
					reader.close();
				}
			}
		};
	}
}
