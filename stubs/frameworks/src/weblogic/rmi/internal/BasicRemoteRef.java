/*
 * Stand-in for WebLogic Server (see README, "Stand-ins"): only the classes, fields and methods
 * that the agent's RMI and WebLogic extractors read and its pointcuts name.
 */
package weblogic.rmi.internal;

import java.io.IOException;
import java.net.Socket;

import weblogic.rjvm.RJVMImpl;

/** A reference to an object in a remote JVM. */
public class BasicRemoteRef {
  private final RJVMImpl endPoint;

  public BasicRemoteRef(RJVMImpl endPoint) {
    this.endPoint = endPoint;
  }

  /** Calls the remote object: here, whether the remote JVM's channel takes a connection. */
  public boolean invoke(String method) {
    try (Socket socket = new Socket()) {
      socket.connect(endPoint.getRemoteChannel().getAddress(), 2000);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
