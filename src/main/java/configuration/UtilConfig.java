/*
 * Reads each Hadoop and HBase setting from the injected IConfigSource under a key built from the
 * "util" prefix, passing a hard-coded default with every lookup. The constructor initializes the
 * source before returning, so the getters always run after that call.
 */
package configuration;

import com.google.inject.Inject;

import org.apache.log4j.Logger;

public class UtilConfig implements IConfiguration {

	public static final String UTIL_PRE = "util";
	private final IConfigSource config;

	private final static Logger logger = Logger.getLogger(UtilConfig.class);

	/**
	 * Full keys join the prefix and suffix; for example, UTIL_PRE + ".hadoop.user" gives
	 * "util.hadoop.user".
	 */
	private final static String CONFIG_HADOOP_CONFIG = UTIL_PRE + ".hadoop.config";
	private final static String CONFIG_HADOOP_USER = UTIL_PRE + ".hadoop.user";
	private final static String CONFIG_HBASE_USER = UTIL_PRE + ".hbase.user";
	private final static String CONFIG_HBASE_CONFIG = UTIL_PRE + ".hbase.config";
	/**
	 * getRetryCount reads this key.
	 */
	private final static String CONFIG_HBASE_CONFIG_RETRY_COUNT = UTIL_PRE + ".hbase.backup.waitcount";
	private final static String CONFIG_HADOOP_URI = UTIL_PRE+ ".hadoop.uri";
	private final static String CONFIG_HADOOP_CONCAT_WAIT_TIME = UTIL_PRE + ".hadoop.wait.time";
	private final static String CONFIG_HADOOP_KERBEROS_TICKET = UTIL_PRE + ".hadoop.security.kerberos.ticket.cache.path";
	private final static String CONFIG_HBASE_KEYTAB = UTIL_PRE + ".hbase.keytab";

	@Inject
	public UtilConfig(IConfigSource config) {
		this.config = config;
		// Calling intialize() again later calls the source's intialize again.
		intialize();
	}

	public void intialize() {
		logger.info("intialize Config ");
		config.intialize();
	}

	@Override
	public String gethadoopConfDir() {
		return config.get(CONFIG_HADOOP_CONFIG, "/etc/hadoop/conf");
	}

	public String getHadoopUser(){
		return config.get(CONFIG_HADOOP_USER, "hdfs");
	}
	
	public String getHbaseUser(){
		return config.get(CONFIG_HBASE_USER, "hbase");
	}

	public String getHbaseConfig(){
		return config.get(CONFIG_HBASE_CONFIG, "/etc/hbase/conf");
	}
	
	public int getRetryCount(){
		// The int literal selects the int overload of get, so 10 is passed as an int default.
		return config.get(CONFIG_HBASE_CONFIG_RETRY_COUNT, 10);
	}
	
	public String gethadoopURI(){
		// The URI, keytab and ticket getters pass an empty string as the default, unlike the
		// directory and user getters, which pass concrete values.
		return config.get(CONFIG_HADOOP_URI, "");
	}
	
	public String GetKeytabLocation(){
		return config.get(CONFIG_HBASE_KEYTAB,"" );
	}
	
	public int getWaitTime(){
		return config.get(CONFIG_HADOOP_CONCAT_WAIT_TIME, 10);
	}
	
	public String getKerberosTicket(){
		return config.get(CONFIG_HADOOP_KERBEROS_TICKET, "");
	}
}
