/*
 * Loads rob.properties from the classpath root into the static Properties p. Each new instance
 * replaces p with a freshly loaded copy, which all callers share.
 */
package oracle.des.rob.standardServices;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads and stores properties from the rob.properties file on the classpath.
 */

public class PropMgr {

  public static final String PROPS_FILENAME = "rob.properties";
  public PropMgr() {
    init();
  }
  public static Properties p = new Properties();
  private void init( ) {

    try {
      String propsfilename = PROPS_FILENAME;
      InputStream is = this.getClass().getResourceAsStream("/"+propsfilename);
      p = new Properties();
      // If the file is missing, getResourceAsStream returns null and load throws; this surfaces as
      // a RuntimeException carrying that exception's message.
      p.load(is);
      is.close();
    } catch (Exception e) {
      throw new RuntimeException(
      "UNABLE TO INITIALIZE, EXITING..." 
      + e.getMessage() 
      );
    }
  }
}
