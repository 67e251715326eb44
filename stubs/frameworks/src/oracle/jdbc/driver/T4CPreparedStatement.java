/*
 * Stand-in for the Oracle JDBC driver (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's JDBC extractor reads. The database server is not here, so a statement
 * runs nothing.
 */
package oracle.jdbc.driver;

/** The 10g thin driver's prepared statement. */
public class T4CPreparedStatement extends OraclePreparedStatement {
  T4CPreparedStatement(T4CConnection connection, String sql) {
    super(connection, sql);
  }
}
