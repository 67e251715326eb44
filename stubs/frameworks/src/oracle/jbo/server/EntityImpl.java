/*
 * Stand-in for ADF Business Components (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's ADF and Groovy extractors read and its pointcuts name.
 */
package oracle.jbo.server;

/** An entity object row; doDML posts it, here only counting the posts, as there is no database. */
public class EntityImpl {
  private final EntityDefImpl mEbi;
  private int posted;

  public EntityImpl(EntityDefImpl definition) {
    this.mEbi = definition;
  }

  public int doDML(TransactionEvent event) {
    return ++posted;
  }
}
