/*
 * Stand-in for ADF Business Components (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's ADF and Groovy extractors read and its pointcuts name.
 */
package oracle.jbo.server;

/** An attribute of a view object definition. */
public class ViewAttributeDefImpl {
  private final RowDef mDef;
  private final String name;

  public ViewAttributeDefImpl(RowDef definition, String name) {
    this.mDef = definition;
    this.name = name;
  }

  public String getName() {
    return mDef.getName() + "." + name;
  }
}
