/*
 * Stand-in for the DMS execution context (see README, "Stand-ins"): the ECID and RID of the
 * request a thread is running.
 */
package oracle.dms.context;

public class ExecutionContext {
  private final String ecid;
  private final String rid;

  public ExecutionContext(String ecid, String rid) {
    this.ecid = ecid;
    this.rid = rid;
  }

  public String getECID() {
    return ecid;
  }

  public String getRIDasString() {
    return rid;
  }
}
