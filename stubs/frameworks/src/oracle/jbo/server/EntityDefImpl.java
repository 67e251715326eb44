/*
 * Stand-in for ADF Business Components (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's ADF and Groovy extractors read and its pointcuts name.
 */
package oracle.jbo.server;

/** An entity object definition. */
public class EntityDefImpl extends RowDef {
  public EntityDefImpl(String name) {
    super(name);
  }
}
