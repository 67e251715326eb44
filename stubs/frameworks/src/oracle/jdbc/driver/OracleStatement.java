/*
 * Stand-in for the Oracle JDBC driver (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's JDBC extractor reads. The database server is not here, so a statement
 * runs nothing.
 */
package oracle.jdbc.driver;

/** A statement: its connection, and its SQL as the 9i (sql_query) and 10g (sqlObject) drivers kept it. */
public class OracleStatement {
  final OracleConnection connection;
  String sql_query;
  OracleSql sqlObject;

  OracleStatement(OracleConnection connection, String sql) {
    this.connection = connection;
    this.sql_query = sql;
    this.sqlObject = new OracleSql(sql);
  }

  /** Runs the statement; with no database here it gives no result set. */
  public boolean execute() {
    return false;
  }
}
