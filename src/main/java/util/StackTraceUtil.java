/*
 * Turns a Throwable into plain multi-line text for logs. getStackTrace writes the throwable's
 * toString and localized message, then one tab-indented line per stack frame.
 * getCompleteErrorDetail puts the class name and message in front of that. getBriefErrorDetail
 * writes the same header but limits how many frames it prints.
 */
package util;

final public class StackTraceUtil 
{
  static private final String NEWLINE = "\n";
  static private final String TAB = "\t";

  public static String getStackTrace( Throwable aThrowable ) {
    StackTraceElement[] els = aThrowable.getStackTrace();
    StringBuilder sbuilder = new StringBuilder();
    sbuilder.append(aThrowable).append(NEWLINE);
    // This usually repeats part of the toString line; a null message is written as the text
    // "null".
    sbuilder.append(aThrowable.getLocalizedMessage()).append(NEWLINE);
    if ( els != null && els.length > 0)
    {
      for ( StackTraceElement stackTraceElement : els )
      {
        sbuilder.append(TAB)
          .append(stackTraceElement.toString())
          .append(NEWLINE);
      }
    }
    return ( sbuilder.toString() );
  }
  
  public static String getCompleteErrorDetail(Throwable aThrowable){
	  StringBuilder sbuilder = new StringBuilder();
	  sbuilder.append("Exception Type : ").append(aThrowable.getClass().getName()).append(NEWLINE);
	  sbuilder.append("Error : ").append(aThrowable.getMessage()).append(NEWLINE);
	  sbuilder.append(getStackTrace(aThrowable));
	  return ( sbuilder.toString() );
  }

  public static String getBriefErrorDetail(Throwable aThrowable){
	  // Defaults to the first five frames.
	  return getBriefErrorDetail(aThrowable, 5);
  }
  
  public static String getBriefErrorDetail(Throwable aThrowable, int stackTraceLines){
	  StringBuilder sbuilder = new StringBuilder();
	  StackTraceElement[] elements = aThrowable.getStackTrace();
	  sbuilder.append("Exception Type : ").append(aThrowable.getClass().getName()).append(NEWLINE);
	  sbuilder.append("Error : ").append(aThrowable.getMessage()).append(NEWLINE);
	  if ( elements != null && elements.length > 0){
		  // A limit of zero, below zero, or above the frame count prints every frame; for example,
		  // 5 with 3 frames prints 3.
		  if (stackTraceLines<=0 || stackTraceLines> elements.length) stackTraceLines = elements.length;
		  for ( int i = 0; i< stackTraceLines ; i++ ){
			  sbuilder.append(TAB).append(
					  elements[i].toString()).append(NEWLINE);
		  }
	  }
	  return ( sbuilder.toString() );
  }

}
