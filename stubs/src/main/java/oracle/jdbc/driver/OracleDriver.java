/*
 * Stand-in for the maker's JDBC driver, which is not used here. It answers
 * jdbc:oracle:thin:@HOST:PORT:SID with the PostgreSQL database SID on HOST at
 * PostgreSQL's own port, through PostgreSQL's JDBC driver, and makes that
 * connection, its statements and their result sets castable to the Oracle*
 * types that the code casts to.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;

public class OracleDriver implements Driver {

  private static final String PREFIX = "jdbc:oracle:thin:@";

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) return null;
    String[] hostPortSid = url.substring(PREFIX.length()).split(":");
    Properties props = new Properties();
    props.putAll(info);
    props.setProperty("stringtype", "unspecified");
    props.setProperty("autosave", "always");
    Connection conn = new org.postgresql.Driver().connect(
        "jdbc:postgresql://" + hostPortSid[0] + ":5432/" + hostPortSid[2], props);
    return (Connection) wrap(conn, Connection.class);
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() { return 1; }

  public int getMinorVersion() { return 0; }

  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  /** Wraps a JDBC object of the given type so that it can be cast to the matching Oracle* type. */
  private static Object wrap(Object target, Class<?> type) {
    Class<?> oracleType = type == Connection.class ? OracleConnection.class
        : type == ResultSet.class ? OracleResultSet.class
        : type == CallableStatement.class ? OracleCallableStatement.class
        : Statement.class.isAssignableFrom(type) ? OracleStatement.class : null;
    if (target == null || oracleType == null) return target;
    return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
        new Class<?>[] { type, oracleType }, new Handler(target));
  }

  private static class Handler implements InvocationHandler {
    private final Object target;

    Handler(Object target) { this.target = target; }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      String name = m.getName();
      if (name.equals("equals")) {
        return proxy == args[0];
      }
      if (name.equals("getBLOB")) {
        Blob blob = ((ResultSet) target).getBlob((Integer) args[0]);
        return blob == null ? null : new BLOB(blob);
      }
      if (name.equals("getARRAY")) {
        Array array = ((CallableStatement) target).getArray((Integer) args[0]);
        return array == null ? null : new ARRAY(array);
      }
      if (name.equals("registerOutParameter")
          && Arrays.equals(m.getParameterTypes(), new Class<?>[] { int.class, int.class, String.class })) {
        // PostgreSQL's driver lacks the type name form
        ((CallableStatement) target).registerOutParameter((Integer) args[0], (Integer) args[1]);
        return null;
      }
      try {
        return wrap(m.invoke(target, args), m.getReturnType());
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
  }
}
