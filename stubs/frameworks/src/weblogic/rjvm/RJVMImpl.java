/*
 * Stand-in for WebLogic Server (see README, "Stand-ins"): only the classes, fields and methods
 * that the agent's RMI and WebLogic extractors read and its pointcuts name.
 */
package weblogic.rjvm;

import weblogic.protocol.ChannelImpl;

/** A remote JVM, reached through its channel. */
public class RJVMImpl {
  private final ChannelImpl remoteChannel;

  public RJVMImpl(ChannelImpl remoteChannel) {
    this.remoteChannel = remoteChannel;
  }

  public ChannelImpl getRemoteChannel() {
    return remoteChannel;
  }
}
