/*
 * Declares accessors for Hadoop and HBase settings: users, config directories, URI, keytab,
 * Kerberos ticket path, retry count and wait time. Guice defaults it to UtilConfig.
 */
package configuration;

import com.google.inject.ImplementedBy;

@ImplementedBy(UtilConfig.class)
public interface IConfiguration {
	public void intialize();
	public String gethadoopConfDir() ;
	public String getHadoopUser();
	public String getHbaseUser() ;
	public String getHbaseConfig() ;
	public int getRetryCount() ;
	public String gethadoopURI() ;
	public String GetKeytabLocation() ;
	public int getWaitTime();
	public String getKerberosTicket();
}
