package util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * Every Login overload reports failure by logging and returning false or by throwing, never by
 * returning false to a multi-principal caller.
 */
public final class KerberosUtil
{
	private static Logger log =
			Logger.getLogger(KerberosUtil.class);
	/**
	 * Looked up once and reused by every later call; unsynchronized, so concurrent first calls may
	 * each resolve it.
	 */
	private static InetAddress ip;
	/**
	 * Tries each principal in turn until one logs in.
	 * @throws Exception if every principal fails
	 */
	public static Boolean Login(
			String[] principals, String keyTabLocation, Configuration configuration
			) throws Exception
	{
		for(String principal : principals)
		{
			try
			{
				if (Login(principal, keyTabLocation, configuration))
				{
					return true;
				}
			}
			catch(Exception ex1)
			{
				// Keep on trying
			}
		}
		// Also thrown for an empty principal array, since the loop never runs.
		throw (new Exception("All attempts failed for user list "));
	}
	/**
	 * Try Kerberos login with passed credentials
	 * @throws Exception
	 */
	public static Boolean Login(
			String principal, String keyTabLocation, Configuration configuration
			) throws Exception 
	{
		UserGroupInformation.setConfiguration(configuration);
		// Removes the first "/_HOST" with its separator, so "svc/_HOST@R" becomes "svc@R".
		String strPrincipalNoHost = 
				principal.replaceFirst("/_HOST", "");
		if (Login(strPrincipalNoHost, keyTabLocation))
		{
			return true;
		}
		
		if (ip == null)
		{
			ip = InetAddress.getLocalHost();
			log.info("Hostname: "+ip.getHostName());
		}
		// Puts the local hostname before the realm, e.g. "svc@R" plus host "h1" gives "svc/h1@R".
		String strPrincipalWithHostName =
				strPrincipalNoHost.replaceFirst("^[^@]*", "$0/"+ip.getHostName());
		if (Login(strPrincipalWithHostName, keyTabLocation))
		{
			return true;
		}
		//Last attempt: Try to run klist and find out the username in keytab file
		// Keytab path and the principal's service name ("svc") are passed as positional shell
		// arguments ($1, $2)
		String command = "klist -k \"$1\" | "
				+"grep -v \"$1\" | "
				+"grep -w \"$2\""+
				" | awk '{print $2}' | sort | uniq";
		log.info("Running command: "+command);
		Process process = Runtime.getRuntime().exec(
				new String[]{
						"sh",
						"-c",
						command,
						"sh",
						keyTabLocation,
						strPrincipalNoHost.split("[/@]")[0]
						}
				);
		BufferedReader reader=new BufferedReader(
				new InputStreamReader(process.getInputStream())
				);
		String line;
		try
		{
			while((line = reader.readLine()) != null)
			{
				if (Login(line, keyTabLocation))
				{
					return true;
				}
			}
		}
		finally
		{
			reader.close();
			process.destroy();
		}

		throw (new Exception(
				"All attempts failed for user: "
						+ principal
						)
				);
	}
	/**
	 * @param principal
	 * @param keyTabLocation
	 * @return  True if kerberos login succeeds
	 */
	public static Boolean Login(String principal, String keyTabLocation)
	{
		// Failures are only logged, letting callers move on to the next candidate form.
		try {
			log.info("Logging in as: "+principal);
			UserGroupInformation.loginUserFromKeytab(
					principal,
					keyTabLocation);
			return (true);
		} catch (Exception e) {
			log.info("Failed for principal: "+principal);
			log.info(StackTraceUtil.getStackTrace(e));
		}
		return (false);
	}
}
