/*
 * Stand-in for the Oracle JDBC driver (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's JDBC extractor reads. The database server is not here, so a statement
 * runs nothing.
 */
package oracle.jdbc.driver;

/** The 10g thin driver's connection; net, its network layer, is null as there is none here. */
public class T4CConnection extends PhysicalConnection {
  private Object net;

  public T4CConnection(String url, String user) {
    super(url, user);
  }

  public OracleStatement prepareStatement(String sql) {
    statements = new T4CPreparedStatement(this, sql);
    return statements;
  }
}
