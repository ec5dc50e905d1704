/*
 * Stand-in for the maker's ARRAY, over a java.sql.Array.
 */
package oracle.sql;

import java.sql.Array;
import java.sql.SQLException;

public class ARRAY {

  private Array array;

  public ARRAY(Array array) {
    this.array = array;
  }

  public Object getArray() throws SQLException {
    return array.getArray();
  }
}
