/*
 * Stand-in for the Oracle JDBC driver (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's JDBC extractor reads. The database server is not here, so a statement
 * runs nothing.
 */
package oracle.jdbc.driver;

/** A statement's SQL as it was given. */
public class OracleSql {
  private final String originalSql;

  OracleSql(String originalSql) {
    this.originalSql = originalSql;
  }
}
