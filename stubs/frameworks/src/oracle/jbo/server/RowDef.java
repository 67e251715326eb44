/*
 * Stand-in for ADF Business Components (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's ADF and Groovy extractors read and its pointcuts name.
 */
package oracle.jbo.server;

/** The definition of a kind of row, by name. */
public class RowDef {
  private final String mObjName;

  public RowDef(String name) {
    this.mObjName = name;
  }

  public String getName() {
    return mObjName;
  }
}
