/*
 * Stand-in for the maker's ArrayDescriptor: names an SQL array type.
 */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor {

  private String name;

  private ArrayDescriptor(String name) {
    this.name = name;
  }

  public static ArrayDescriptor createDescriptor(String name, Connection connection) {
    return new ArrayDescriptor(name);
  }
}
