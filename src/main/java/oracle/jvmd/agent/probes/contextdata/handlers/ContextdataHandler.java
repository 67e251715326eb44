/*
 * Receives context-data objects from the probe actions and tracks them per thread. On entry, a
 * handled object is added to ContextData for the current thread, and on exit the object is removed
 * again. When the debug.extractInfo setting is on, each added object also prints what it
 * extracted, followed by the current thread's request attributes, to standard output.
 */
package oracle.jvmd.agent.probes.contextdata.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.ThreadAttributes;
import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentImpl;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextData;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.instrumentation.Configuration;
import oracle.jvmd.agent.instrumentation.handlers.InvocationHandler;

public class ContextdataHandler implements InvocationHandler {
  private static AgentLogger logger =
    AgentLogger.getInstance();
  /**
   * The setting is read once, when the class is initialized, so changing it later has no effect on
   * this handler.
   */
  private static final boolean debugExtractInfo = Configuration.getInstance().getBoolean("jvmd.instrumentationAgent.debug.extractInfo");

  public ContextdataHandler() {
  }

  public void handleObjectPreProcess(ContextDataObject contextDataObject) {
    logger.finer("Pre process object %s of class %s",
                 contextDataObject.getObject(),
                 contextDataObject.getObjectClass().getName());
    // Objects that report not handled are only logged and never added, so the per-thread state
    // holds only objects this handler accepted.
    if (contextDataObject.isHandled()) {
      ContextData.getInstance().addObjectForCurrentThread(contextDataObject);
      if (debugExtractInfo) {
        contextDataObject.debugExtractInfo();
        debugThreadInstanceStep();
      }
    } else
      logger.finer("Object of class %s was filtered out",
                   contextDataObject.getObjectClass().getName());
  }

  public void handleObjectPostProcess(Object object) {
    // A null object is ignored, and removal is requested for every non-null object whether or not
    // preprocessing added it.
    if (object != null) {
      logger.finer("Post process object %s of class %s", object,
                   object.getClass().getName());
      ContextData.getInstance().removeObjectFromCurrentThread(object);
    }
  }

  /**
   * Asks a new JvmdInstrumentationAgentImpl for the current thread's attributes and prints each
   * key=value pair of its current request, skipping any entry that has no current request.
   */
  private void debugThreadInstanceStep() {
    System.out.println("===============================================================");
    System.out.println("Thread:" + Thread.currentThread().getId() + " " +
                       Thread.currentThread().getName());
    System.out.println("---------------------------------------------------------------");
    List<Thread> threadList = new ArrayList<Thread>();
    threadList.add(Thread.currentThread());
    JvmdInstrumentationAgent jvmdInstrumentationAgent =
      new JvmdInstrumentationAgentImpl();
    List<ThreadAttributes> threadAttributesList =
      jvmdInstrumentationAgent.getThreadInformation(threadList);
    for (ThreadAttributes threadAttributes : threadAttributesList) {
      ThreadAttributes.RequestInformation currentRequestInformation =
        threadAttributes.getCurrentRequestInformation();
      if (currentRequestInformation != null) {
        Map<String, Object> attributeMap =
          currentRequestInformation.getAttributeMap();
        for (Map.Entry<String, Object> entry : attributeMap.entrySet())
          System.out.println(entry.getKey() + "=" + entry.getValue());
      }
    }
  }
}
