/*
 * Stand-in for ADF Business Components (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's ADF and Groovy extractors read and its pointcuts name.
 */
package oracle.jbo.server;

/** A view object: a query over rows of its definition. */
public class ViewObjectImpl {
  private final ViewDefImpl mViewDef;
  private int executions;

  public ViewObjectImpl(ViewDefImpl definition) {
    this.mViewDef = definition;
  }

  /** Runs the view object's query; it counts its executions, as there is no database here. */
  public int executeQuery() {
    return ++executions;
  }
}
