/*
 * Stand-in for the maker's result set type: what the result sets of
 * OracleDriver's statements can be cast to.
 */
package oracle.jdbc.driver;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

public interface OracleResultSet extends ResultSet {

  BLOB getBLOB(int columnIndex) throws SQLException;
}
