package oracle.des.rob.connections;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.driver.OracleDriver;

/**
 * Keeps the database connections opened with the values from the properties
 * file and hands freed ones out again. A connection is taken back only
 * while it is handed out, so one freed twice goes to one caller at a time.
 */
public class PoolManager {

  private static PoolManager instance;
  private String dbUser;
  private String dbPassword;
  private String dbConnectString;
  private Vector<Connection> freeConnections = new Vector<Connection>();
  private Vector<Connection> usedConnections = new Vector<Connection>();

  private PoolManager() throws SQLException {
    PropMgr p = new PropMgr();
    dbUser = p.p.getProperty("dbUser");
    dbPassword = p.p.getProperty("dbPassword");
    dbConnectString = p.p.getProperty("dbConnectString");
    DriverManager.registerDriver(new OracleDriver());
  }

  public static synchronized PoolManager getInstance() throws SQLException {
    if (instance == null) {
      instance = new PoolManager();
    }
    return instance;
  }

  public synchronized Connection getConnection() throws SQLException {
    Connection conn;
    if (freeConnections.isEmpty()) {
      conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:"+dbConnectString, dbUser, dbPassword);
      conn.setAutoCommit(false);
    } else {
      conn = freeConnections.remove(freeConnections.size() - 1);
    }
    usedConnections.add(conn);
    return conn;
  }

  public synchronized void freeConnection(Connection conn) {
    if (usedConnections.remove(conn)) {
      freeConnections.add(conn);
    }
  }
}
