/*
 * Stand-in for ADF Business Components (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's ADF and Groovy extractors read and its pointcuts name.
 */
package oracle.jbo.server;

/** A view object definition. */
public class ViewDefImpl extends RowDef {
  public ViewDefImpl(String name) {
    super(name);
  }
}
