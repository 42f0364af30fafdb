/*
 * Carries a /hadoop/concat request for DirectoryContentsUtils.ConcatFiles: a part-file path, a
 * final path and an encryption-zone flag.
 */
package inputs;

public class HadoopConcatInput {
	String PartFilePath;
	String FinalPath;
	/**
	 * Starts false, but the setter accepts null and the getter then returns it.
	 */
	Boolean EncryptZoneDestination = false;
	public String getPartFilePath() {
		return PartFilePath;
	}
	public void setPartFilePath(String partFilePath) {
		PartFilePath = partFilePath;
	}
	public String getFinalPath() {
		return FinalPath;
	}
	public void setFinalPath(String finalPath) {
		FinalPath = finalPath;
	}
	public Boolean getEncryptZoneDestination() {
		return EncryptZoneDestination;
	}
	public void setEncryptZoneDestination(Boolean encZoneDest) {
		EncryptZoneDestination=encZoneDest;
	}
	
}
