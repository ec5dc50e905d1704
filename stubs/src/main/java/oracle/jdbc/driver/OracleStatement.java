/*
 * Stand-in for the maker's statement type: what the statements of
 * OracleDriver's connections can be cast to.
 */
package oracle.jdbc.driver;

import java.sql.Statement;

public interface OracleStatement extends Statement {
}
