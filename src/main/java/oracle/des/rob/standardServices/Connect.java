/*
 * Opens one Oracle JDBC connection from rob.properties values and stores it in the static conn
 * field, which every Connect instance shares. Both constructors run makeConnection. The
 * no-argument one lets failures propagate; the PrintWriter one prints the stack trace to that
 * writer, returns, and leaves conn as it was.
 */
package oracle.des.rob.standardServices;

import java.io.PrintWriter;
import java.sql.DriverManager;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;

/**
 * Opens a JDBC connection using the values from the properties file.
 */
public class Connect  {
// Database related variables
   public static OracleConnection conn;
   private static String dbUser;
   private static String dbPassword;
   private static String dbConnectstring;

  // Logging related variables
  private PrintWriter output; 

  private void makeConnection (PrintWriter out)throws Exception{
      PropMgr p = new PropMgr();
      out.println("New PropMgr instantiated");
      dbUser = p.p.getProperty("dbUser");
      dbPassword = p.p.getProperty("dbPassword");
      dbConnectstring = p.p.getProperty("dbConnectString");
      out.println("Values found: User "+dbUser+" password: *****  Connectstring"+dbConnectstring);
      DriverManager.registerDriver(new OracleDriver());
      // The dbConnectString property becomes the URL's last segment after the fixed host and port,
      // so "ORCL" gives jdbc:oracle:thin:@localhost:1521:ORCL.
      conn = (OracleConnection) DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:"+dbConnectstring, dbUser, dbPassword);
      // Autocommit is off, so changes made through conn persist only after an explicit commit.
      conn.setAutoCommit(false);
    return;
  }
  
  Connect () throws Exception {
    PrintWriter dummyOut=new PrintWriter(System.out);
    makeConnection(dummyOut);
  }

  Connect (PrintWriter out) {
    
      try { 
        makeConnection(out);
      } catch (Exception e){
        e.printStackTrace(out);
        return;
      }
    }

}
