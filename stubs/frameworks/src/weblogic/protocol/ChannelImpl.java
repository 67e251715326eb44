/*
 * Stand-in for WebLogic Server (see README, "Stand-ins"): only the classes, fields and methods
 * that the agent's RMI and WebLogic extractors read and its pointcuts name.
 */
package weblogic.protocol;

import java.net.InetSocketAddress;

/** The network channel to a remote JVM. */
public class ChannelImpl {
  private final int port;
  private final InetSocketAddress address;

  public ChannelImpl(String host, int port) {
    this.port = port;
    this.address = new InetSocketAddress(host, port);
  }

  public InetSocketAddress getAddress() {
    return address;
  }
}
