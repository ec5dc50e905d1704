package oracle.des.rob.connections;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads and stores properties from a properties file on the classpath.
 * The constructor loads the properties and fails with a RuntimeException
 * if they cannot be read.
 */
public class PropMgr {
  
  public static final String PROPS_FILENAME = "rob.properties";
  public PropMgr() {
    init(PROPS_FILENAME);
  }
  public PropMgr(String propertiesFilename) {
    init(propertiesFilename);
  }
  public static Properties p = new Properties();
  private void init( String propsfilename ) {
    try {
      InputStream is = this.getClass().getResourceAsStream("/"+propsfilename);
      p = new Properties();
      p.load(is);
      is.close();
    } catch (Exception e) {
      throw new RuntimeException("UNABLE TO INITIALIZE, EXITING...");
    }
  }
  
}
