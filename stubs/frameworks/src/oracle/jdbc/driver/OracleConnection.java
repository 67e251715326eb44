/*
 * Stand-in for the Oracle JDBC driver (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's JDBC extractor reads. The database server is not here, so a statement
 * runs nothing.
 */
package oracle.jdbc.driver;

/** A connection as the 9i driver had it: URL, user and its database access layer (none here). */
public class OracleConnection {
  private final String url;
  private final String user;
  private Object db_access;

  public OracleConnection(String url, String user) {
    this.url = url;
    this.user = user;
  }

  public OracleStatement prepareStatement(String sql) {
    return new OraclePreparedStatement(this, sql);
  }
}
