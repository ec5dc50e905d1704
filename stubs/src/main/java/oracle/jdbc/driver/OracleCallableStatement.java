/*
 * Stand-in for the maker's callable statement type: what the callable
 * statements of OracleDriver's connections can be cast to.
 */
package oracle.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;

public interface OracleCallableStatement extends OracleStatement, CallableStatement {

  ARRAY getARRAY(int parameterIndex) throws SQLException;
}
