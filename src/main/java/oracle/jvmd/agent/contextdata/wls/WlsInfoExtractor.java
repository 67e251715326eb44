/*
 * Collects WebLogic work-context attributes for a thread: the stuck and hogger flags, and the
 * application, module and work manager names. Two separate paths do this. On the instance path,
 * extractInfo reads members of a weblogic.work.ExecuteThread target through the explorer, and
 * getAttributeMap reports them. On the static path, the first call to initializeExecuteThreadList
 * locates the ThreadPoolRuntime MBean through JNDI and JMX, and every call caches that MBean's
 * ExecuteThreads array. getAttributeMap(Thread) then searches the cached array by thread id. Both
 * paths encode booleans as "1" or "0" and add HasE2E when the map holds any entry.
 */
package oracle.jvmd.agent.contextdata.wls;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentApi;
import oracle.jvmd.agent.contextdata.ContextDataInterface;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.ObjectExplorer;

public class WlsInfoExtractor extends ContextDataObject implements ContextDataInterface{
  /** Action statistics object */
  private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("WLS Info Extractor");  

  private Boolean isStuckThread = null;
  private Boolean isHogger = null;
  private String applicationName = null;
  private String moduleName = null;
  private String wmName = null;

  public static final String PROPERTY_IS_STUCK_THREAD_ID = "isStuckThread";
  public static final String PROPERTY_IS_HOGGER_ID = "isHogger";
  public static final String PROPERTY_APPLICATION_NAME_ID = "applicationName";
  public static final String PROPERTY_MODULE_NAME_ID = "moduleName";
  public static final String PROPERTY_WM_NAME_ID = "wmName";

  public static final String PROPERTY_PARTITION_NAME_ID = "partitionName";

  /**
   * This is set true after the first lookup attempt whether or not the attempt succeeded, so a
   * failed MBean lookup is never retried.
   */
  private static boolean mbeanDataInitialized = false;
  private static MBeanServer mbeanServer = null;
  private static ObjectName threadPoolRuntimeMbean = null;
  /**
   * Holds a snapshot of the ExecuteThreads attribute. Each initializeExecuteThreadList call
   * replaces it, and getAttributeMap(Thread) reads it without locking. It is null until a fetch
   * succeeds, and again after a fetch fails.
   */
  private static Object[] executeThreads = null;

  /**
   * Constructor
   * 
   * @param targetObject the target object 
   */
  public WlsInfoExtractor(Object targetObject) {
    super(targetObject);
  }

  @Override
  public Map<String, Object> getAttributeMap() {
    Map<String, Object> attributeMap = initAttributeMap();

    if(this.isStuckThread != null) {
      // A true value is reported as "1" and false as "0"; a null means the member could not be
      // read, and the attribute is omitted.
      attributeMap.put(PROPERTY_IS_STUCK_THREAD_ID, this.isStuckThread ? "1" : "0");
    }

    if(this.isHogger != null) {
      attributeMap.put(PROPERTY_IS_HOGGER_ID, this.isHogger ? "1" : "0");
    }

    if(this.applicationName != null && this.applicationName.length() > 0) {
      attributeMap.put(PROPERTY_APPLICATION_NAME_ID, this.applicationName);
    }
    
    if(this.moduleName != null && this.moduleName.length() > 0) {
      attributeMap.put(PROPERTY_MODULE_NAME_ID, this.moduleName);
    }
    
    if(this.wmName != null && this.wmName.length() > 0) {
      attributeMap.put(PROPERTY_WM_NAME_ID, this.wmName);
    }

    if(attributeMap.size() > 0) {
      // This marker is added only when at least one attribute, or an entry from initAttributeMap,
      // is already in the map.
      attributeMap.put("HasE2E", "true");
    }
    
    return attributeMap;
  }
  
  @Override
  public void extractInfo() {
    if(this.informationExtracted) {
      return;
    }
    
    this.informationExtracted = true;
    
    actionStatistics.actionStarted();

    try {
      // Only WebLogic execute threads are examined; an invalid explorer or any other class leaves
      // all fields null, and the finally block still records the end of the action.
      if(!ObjectExplorer.isValid(objectExplorer) || !objectExplorer.verifyClassName("weblogic.work.ExecuteThread")) {
        return;
      }

      this.isStuckThread = objectExplorer.getMemberBoolean("stuckThread");

      // For a target without a readable stuckThread member, underExecution is used instead, and
      // its value is reported under the isStuckThread attribute.
      if(isStuckThread == null) {
        isStuckThread = objectExplorer.getMemberBoolean("underExecution");
      }
      
      this.isHogger = objectExplorer.getMemberBoolean("isHogger");
      
      // The work manager is requested with the expected class name SelfTuningWorkManagerImpl; a
      // null result leaves all three name fields null.
      ObjectExplorer workManagerExplorer = objectExplorer.getMemberObject("workManager", "weblogic.work.SelfTuningWorkManagerImpl");

      if(workManagerExplorer != null) {
        this.applicationName = workManagerExplorer.getMemberString("applicationName");
        this.moduleName = workManagerExplorer.getMemberString("moduleName");
        this.wmName = workManagerExplorer.getMemberString("wmName");
      }
    }
    catch(Throwable t) {
      logger.logException("Exception caught while extracting WLS information", t);
      return;
    }
    finally{
      actionStatistics.actionEnded();
    }
    
    return;
  }
  
  /**
   *  Initialize the ThreadPool mbean on first use, then fetch the current
   *  list of execute threads from it.
   */
  public static synchronized void initializeExecuteThreadList() {
    // The MBean lookup runs on the first call only; later calls go straight to refreshing the
    // thread list.
    if(!mbeanDataInitialized) {
      initializeThreadPoolMbean();
      mbeanDataInitialized = true;
    }
    
    // The MBean reference is set only by the one-time lookup, so when that lookup failed,
    // executeThreads is never fetched and stays null.
    if(threadPoolRuntimeMbean == null) {
      return;
    }

    try {
      // Each call refreshes the cached array; a failure sets it to null, so
      // getAttributeMap(Thread) then returns null.
      executeThreads = (Object [])mbeanServer.getAttribute(threadPoolRuntimeMbean, "ExecuteThreads");
    }
    catch (Throwable t) {
      AgentLogger.getInstance().logException("Exception while getting execute threads", t);
      executeThreads = null;
    }
  }
  
  /*
   * Extract the context attributes from the input thread
   * Return null if the execute thread list is not available. 
   */
  public static Map<String,Object> getAttributeMap(Thread t) {
    // A null result means the thread list is unavailable. When the list exists but no entry
    // matches t, the method returns an empty map instead.
    if(executeThreads == null) {
      return null;
    }
    
    Boolean isStuck = null;
    Boolean isHogger = null;
    String applicationName = null;
    String moduleName = null;
    String workManagerName = null;
    String partitionName = null;

    // The array is scanned in order. For a thread whose getId() is 42, the first ExecuteThread
    // MBean whose wrapped executeThread has tid 42 supplies all six values, and the loop stops.
    // Entries of other classes, or with a missing tid, are skipped.
    for (Object executeThreadMbeanObject : executeThreads) {
      ObjectExplorer executeThreadMbeanExplorer = new ObjectExplorer(executeThreadMbeanObject);
      if(ObjectExplorer.isValid(executeThreadMbeanExplorer)) {
        if(!executeThreadMbeanExplorer.verifyClassName("weblogic.management.runtime.ExecuteThread")){
          continue;
        }
        
        ObjectExplorer executeThreadExplorer = executeThreadMbeanExplorer.getMemberObject("executeThread");
        if(ObjectExplorer.isValid(executeThreadExplorer)) {
          Long tid = executeThreadExplorer.getMemberLong("tid");
          if(tid != null && tid == t.getId()) {
            // These values come from the MBean's own no-argument getter methods rather than from
            // fields, as they do in extractInfo; only this path also yields partitionName.
            isStuck = executeThreadMbeanExplorer.invokeMethodToBoolean("isStuck", null, null);
            isHogger = executeThreadMbeanExplorer.invokeMethodToBoolean("isHogger", null, null);
            applicationName = executeThreadMbeanExplorer.invokeMethodToString("getApplicationName", null, null);
            moduleName = executeThreadMbeanExplorer.invokeMethodToString("getModuleName", null, null);
            workManagerName = executeThreadMbeanExplorer.invokeMethodToString("getWorkManagerName", null, null);
            partitionName = executeThreadMbeanExplorer.invokeMethodToString("getPartitionName", null, null);
            break;
          }
        }
      }
    }
    
    HashMap<String,Object> attributeMap = new HashMap<String, Object>();
    if(isStuck != null) {
      attributeMap.put(PROPERTY_IS_STUCK_THREAD_ID, isStuck ? "1" : "0");
    }

    if(isHogger != null) {
      attributeMap.put(PROPERTY_IS_HOGGER_ID, isHogger ? "1" : "0");
    }

    if(applicationName != null && applicationName.length() > 0) {
      attributeMap.put(PROPERTY_APPLICATION_NAME_ID, applicationName);
    }
    
    if(moduleName != null && moduleName.length() > 0) {
      attributeMap.put(PROPERTY_MODULE_NAME_ID, moduleName);
    }
    
    if(workManagerName != null && workManagerName.length() > 0) {
      attributeMap.put(PROPERTY_WM_NAME_ID, workManagerName);
    }

    if(partitionName != null && partitionName.length() > 0) {
      attributeMap.put(PROPERTY_PARTITION_NAME_ID, partitionName);
    }

    if(attributeMap.size() > 0) {
      attributeMap.put("HasE2E", "true");
    }
    
    return attributeMap;
  }
  
  //
  // Initialize mbeanServer and threadPool mbean, using the class loader
  // of the agent API as the thread's context class loader.
  private static void initializeThreadPoolMbean() {
    // The weblogic.home system property is the only test for running inside WebLogic; without it
    // nothing is looked up and threadPoolRuntimeMbean stays null.
    if(System.getProperty("weblogic.home") == null) {
      return;
    }
    
    {
      // JNDI finds its context factory through the thread's context class loader, so that loader
      // is switched to the agent API object's loader before InitialContext is created; it is left
      // set on the calling thread afterwards.
      ClassLoader applicationClassLoader = JvmdInstrumentationAgentApi.getInstance().getJamagentApi().getClass().getClassLoader();
      Thread.currentThread().setContextClassLoader(applicationClassLoader);
    }
    
    InitialContext initialContext = null;
    
    try {
      initialContext = new InitialContext();
    }
    catch (Throwable t) {
      AgentLogger.getInstance().logException("Exception while trying to initialize thread pool mbean access: Cannot create InitialContext", t);
    }
    
    if(initialContext != null) {
      try {
        // The second JNDI name is tried only when the first lookup fails with NamingException; any
        // other failure is logged and leaves mbeanServer null.
        mbeanServer = (MBeanServer) initialContext.lookup("java:comp/jmx/runtime");
      }
      catch (NamingException e1) {
        try {
          mbeanServer = (MBeanServer) initialContext.lookup("java:comp/env/jmx/runtime");
        }
        catch (NamingException e2) {
          AgentLogger.getInstance().logException("Exception while trying to initialize thread pool mbean access: " +
                                                 "Cannot lookup java:comp/env/jmx/runtime or java:comp/env/jmx/runtime", 
                                                 e1);
        }
      }
      catch (Throwable t) {
        AgentLogger.getInstance().logException("Exception while trying to initialize thread pool mbean access", t);
      }
    }
    
    ObjectName service = null;
    if(mbeanServer != null) {
      try {
        service = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
      }
      catch (Throwable t) {
        AgentLogger.getInstance().logException("Exception while trying to initialize thread pool mbean access: Cannot create RuntimeService", t);
      }
    }

    ObjectName serverRuntime = null;
    // Each step needs the previous result; a failure is logged and, through the null checks or a
    // caught exception, leaves threadPoolRuntimeMbean null.
    if(mbeanServer != null) {
      try {
        serverRuntime = (ObjectName) mbeanServer.getAttribute(service, "ServerRuntime");
      }
      catch (Throwable t) {
        AgentLogger.getInstance().logException("Exception while trying to initialize thread pool mbean access: get ServerRuntime", t);
      }
    }
    
    if(serverRuntime != null) {
      try {
        // The result is the ObjectName whose ExecuteThreads attribute initializeExecuteThreadList
        // reads on every call.
        threadPoolRuntimeMbean = (ObjectName) mbeanServer.getAttribute(serverRuntime, "ThreadPoolRuntime");
      }
      catch (Throwable t) {
        AgentLogger.getInstance().logException("Exception while trying to initialize thread pool mbean access: get ThreadPoolRuntime", t);
      }
    }
  }

}
