/*
 * Stand-in for WebLogic Server (see README, "Stand-ins"): only the classes, fields and methods
 * that the agent's RMI and WebLogic extractors read and its pointcuts name.
 */
package weblogic.rmi.cluster;

import java.util.List;

import weblogic.rmi.internal.BasicRemoteRef;

/** The replicas of a clustered object bound under a JNDI name. */
public class ReplicaHandler {
  private final String jndiName;
  private final List<BasicRemoteRef> replicas;

  public ReplicaHandler(String jndiName, List<BasicRemoteRef> replicas) {
    this.jndiName = jndiName;
    this.replicas = replicas;
  }

  List<BasicRemoteRef> getReplicas() {
    return replicas;
  }
}
