/*
 * Stand-in for the maker's connection type: what OracleDriver's connections
 * can be cast to.
 */
package oracle.jdbc.driver;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
