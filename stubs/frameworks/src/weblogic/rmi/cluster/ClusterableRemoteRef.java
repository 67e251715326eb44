/*
 * Stand-in for WebLogic Server (see README, "Stand-ins"): only the classes, fields and methods
 * that the agent's RMI and WebLogic extractors read and its pointcuts name.
 */
package weblogic.rmi.cluster;

import weblogic.rmi.internal.BasicRemoteRef;

/** A reference to a clustered object: a call goes to the first replica that answers. */
public class ClusterableRemoteRef {
  private final ReplicaHandler replicaHandler;

  public ClusterableRemoteRef(ReplicaHandler replicaHandler) {
    this.replicaHandler = replicaHandler;
  }

  public boolean invoke(String method) {
    for (BasicRemoteRef replica : replicaHandler.getReplicas()) {
      if (replica.invoke(method)) {
        return true;
      }
    }
    return false;
  }
}
