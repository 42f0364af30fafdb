/*
 * Extends HBase's RestoreRequest so a restore can arrive as JSON with plain string table names and
 * be converted afterwards. Callers set fromTablesNames and optionally toTablesNames, then call
 * genTableNamesFromTables and genTableNamesToTables, which build TableName arrays and store them
 * on the parent through setFromTables and setToTables. The class also keeps its own backup root
 * directory and an HBase-shell flag.
 */
package inputs;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.backup.RestoreRequest;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Evolving
public class RestoreReq extends RestoreRequest{
	private String backupRootDir;
	  private String[] fromTablesNames;
	   private String[] toTablesNames;
	   
	   private boolean useHbaseShell;   

	  public String getBackupRootDir(){
		  return this.backupRootDir;
	  }
	  /**
	   * Keeps the value in this class's own field, the one getBackupRootDir reads, and returns
	   * this so calls can be chained.
	   */
	  @Override
	  public RestoreReq setBackupRootDir(final String backupRootDir){
		  this.backupRootDir = backupRootDir;
		return this;
		  
	  }
	  /**
	   * fromTablesNames must be set first, since a null array throws NullPointerException at its
	   * length; each name goes through TableName.valueOf, which rejects invalid names, so ns:t1
	   * and t2 become two TableNames in the same order.
	   */
	  public void genTableNamesFromTables() {
		   TableName[] tablenames = new TableName[fromTablesNames.length];
		  for(int i=0;i<fromTablesNames.length;i++) {
			  tablenames[i]=TableName.valueOf(fromTablesNames[i]);
		  }
		  setFromTables(tablenames);
		  
	}
	  
	  public void genTableNamesToTables() {
		  
			// With no target names set, the parent's to-tables are left as they were.
			if(toTablesNames!=null) {
			  TableName[] tablenames = new TableName[toTablesNames.length];
			  for(int i=0;i<toTablesNames.length;i++) {
					  tablenames[i]=TableName.valueOf(toTablesNames[i]);
					  }
			  setToTables(tablenames);
			}
		
	}
 
  
	   
	   public String[] getFromTablesNames() {
		   return this.fromTablesNames;
	   }
	   
	   public void setFromTablesNames(String[] fromTablesNames) {
		   this.fromTablesNames = fromTablesNames;
	   }
	   
	   public String[] getToTablesNames() {
		   return this.toTablesNames;
	   }
	   
	   public void setToTablesNames(String[] toTablesNames) {
		   this.toTablesNames = toTablesNames;
	   }
	   
	   public boolean getUseHBaseShell() {
		   return this.useHbaseShell;
	   }
	   
	   public void setUseHBaseShell(boolean useHbaseShell) {
		   this.useHbaseShell = useHbaseShell;
	   }
	   
	   
}
