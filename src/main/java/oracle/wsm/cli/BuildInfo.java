/*
 * Exposes fixed build identification constants in three forms: a multi-line text block, a
 * name-to-value map, and console output from main.
 */
package oracle.wsm.cli;

import java.util.HashMap;
import java.util.Map;

public class BuildInfo {
  public static final String JAR_FILE        = "wsm-cli";
  public static final String VIEW_LABEL      = "ENTSEC_11.1.1.9.0_GENERIC_150218.0845";
  public static final String VIEW_TXN_NAME   = "NONE";
  public static final String BUILD_TIME      = "02/18/2015 10:23:16 PST";
  
  /**
   * Return a string with the build info for this jar.
   */
  public static String getBuildInfo() {
    // Lines after the first are indented two spaces and padded so the equals signs line up; every
    // line, including the last, ends with a newline.
    return "JAR_FILE:  "+JAR_FILE+"\n"
         + "  VIEW_LABEL           = "+VIEW_LABEL+"\n"
         + "  VIEW_TXN_NAME        = "+VIEW_TXN_NAME+"\n"
         + "  BUILD_TIME           = "+BUILD_TIME+"\n";
  }
  
  /**
   * Map keys are the constant names themselves. A new HashMap is built on each call, so a caller
   * can change its copy without affecting other callers.
   */
  public static Map<String,String> getBuildInfoMap() {
    Map<String,String> returnMap = new HashMap<String,String>();
    returnMap.put("JAR_FILE",       JAR_FILE);
    returnMap.put("VIEW_LABEL",     VIEW_LABEL);
    returnMap.put("VIEW_TXN_NAME",  VIEW_TXN_NAME);
    returnMap.put("BUILD_TIME",     BUILD_TIME);
    return returnMap;
  }
  
  public static void main(String[] args) {
    System.out.println("VIEW_LABEL:     "+VIEW_LABEL+"\n"
                     + "VIEW_TXN_NAME:  "+VIEW_TXN_NAME+"\n"
                     + "BUILD_TIME:     "+BUILD_TIME
        );
  }
  
}
