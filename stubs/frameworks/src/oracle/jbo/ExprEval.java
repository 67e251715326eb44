/*
 * Stand-in for ADF Business Components (see README, "Stand-ins"): only the classes, fields and
 * methods that the agent's ADF and Groovy extractors read and its pointcuts name.
 */
package oracle.jbo;

import groovy.lang.GroovyShell;

/** A Groovy expression, evaluated with Groovy. */
public class ExprEval {
  private final String mExprStr;

  public ExprEval(String expression) {
    this.mExprStr = expression;
  }

  public Object evaluate() {
    return new GroovyShell().evaluate(mExprStr);
  }
}
