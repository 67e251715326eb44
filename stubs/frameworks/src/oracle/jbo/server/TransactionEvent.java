/*
 * Stand-in for ADF Business Components (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's ADF and Groovy extractors read and its pointcuts name.
 */
package oracle.jbo.server;

/** The posting of an entity object's changes in a transaction. */
public class TransactionEvent {
  private final EntityDefImpl mEbi;

  public TransactionEvent(EntityDefImpl definition) {
    this.mEbi = definition;
  }

  public int post(EntityImpl entity) {
    return entity.doDML(this);
  }
}
