/*
 * Part of the application-server stand-in (see README, "Stand-ins"): the server's runtime MBeans
 * (RuntimeService -> ServerRuntime -> ThreadPoolRuntime with the live execute threads) and the
 * JNDI context that serves them under java:comp/jmx/runtime. Installed when weblogic.home is set.
 */
package stubs.server;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import weblogic.management.runtime.ExecuteThread;

public class WlsRuntime implements InitialContextFactory {
  static final String MBEAN_SERVER_JNDI_NAME = "java:comp/jmx/runtime";

  /** A read-only MBean with one attribute, computed on each read. */
  private static class OneAttributeMBean implements DynamicMBean {
    private final String name;
    private final Callable<Object> value;

    OneAttributeMBean(String name, Callable<Object> value) {
      this.name = name;
      this.value = value;
    }

    public Object getAttribute(String attribute) throws AttributeNotFoundException {
      if (!name.equals(attribute)) {
        throw new AttributeNotFoundException(attribute);
      }
      try {
        return value.call();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
      throw new AttributeNotFoundException("read-only: " + attribute.getName());
    }

    public AttributeList getAttributes(String[] attributes) {
      AttributeList list = new AttributeList();
      for (String attribute : attributes) {
        try {
          list.add(new Attribute(attribute, getAttribute(attribute)));
        } catch (AttributeNotFoundException e) {
          // not listed
        }
      }
      return list;
    }

    public AttributeList setAttributes(AttributeList attributes) {
      return new AttributeList();
    }

    public Object invoke(String actionName, Object[] params, String[] signature) {
      throw new UnsupportedOperationException(actionName);
    }

    public MBeanInfo getMBeanInfo() {
      return new MBeanInfo(getClass().getName(), name, new MBeanAttributeInfo[] {
          new MBeanAttributeInfo(name, Object.class.getName(), name, true, false, false)}, null, null, null);
    }
  }

  /** Registers the runtime MBeans and makes this class the JNDI initial context factory. */
  static void install() throws Exception {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    // The server name is fixed to AdminServer in this stub, whereas WebLogic names its
    // ServerRuntime and ThreadPoolRuntime MBeans after the running server.
    ObjectName threadPool = new ObjectName("com.bea:Name=ThreadPoolRuntime,ServerRuntime=AdminServer,Type=ThreadPoolRuntime");
    ObjectName serverRuntime = new ObjectName("com.bea:Name=AdminServer,Type=ServerRuntime");
    // Each MBean registered here has a single attribute, unlike WebLogic's ThreadPoolRuntime,
    // ServerRuntime and RuntimeService MBeans, which expose many attributes.
    server.registerMBean(new OneAttributeMBean("ExecuteThreads", () ->
        weblogic.work.ExecuteThread.liveThreads().stream().map(ExecuteThread::new).toArray(ExecuteThread[]::new)), threadPool);
    server.registerMBean(new OneAttributeMBean("ThreadPoolRuntime", () -> threadPool), serverRuntime);
    server.registerMBean(new OneAttributeMBean("ServerRuntime", () -> serverRuntime),
        new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean"));
    // WebLogic's own initial context factory is weblogic.jndi.WLInitialContextFactory; here this
    // class takes that role for the whole JVM.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, WlsRuntime.class.getName());
  }

  /** A context whose only entry is the runtime MBean server. */
  public Context getInitialContext(Hashtable<?, ?> environment) {
    return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, args) -> {
      if (method.getName().equals("lookup") && args != null && args.length == 1) {
        if (MBEAN_SERVER_JNDI_NAME.equals(String.valueOf(args[0]))) {
          return ManagementFactory.getPlatformMBeanServer();
        }
        throw new NameNotFoundException(String.valueOf(args[0]));
      }
      if (method.getName().equals("close")) {
        return null;
      }
      // Every other Context method throws here, unlike WebLogic's naming context, which also
      // supports binding and listing.
      throw new OperationNotSupportedException(method.getName());
    });
  }
}
