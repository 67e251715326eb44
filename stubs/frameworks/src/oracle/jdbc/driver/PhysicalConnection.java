/*
 * Stand-in for the Oracle JDBC driver (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's JDBC extractor reads. The database server is not here, so a statement
 * runs nothing.
 */
package oracle.jdbc.driver;

/** A 10g connection; statements is the latest statement made on it. It has no network layer. */
public class PhysicalConnection extends OracleConnection {
  OracleStatement statements;

  public PhysicalConnection(String url, String user) {
    super(url, user);
  }
}
