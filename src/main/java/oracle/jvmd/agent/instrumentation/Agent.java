/*
 * Entry points for the instrumentation agent, started either with the JVM (premain) or attached
 * later (agentmain, which loads or unloads according to the load configuration key). Loading sets
 * up configuration and logging, starts the context-data and statistics collectors, registers a
 * WldfFilterPreProcessor as a retransform-capable transformer and hands the Instrumentation to
 * ClassRetransformer. instSingleton marks the agent as loaded: a second load is refused while it
 * is set, and unload clears it when a transformer was registered. Unloading also sets
 * isUndeployed, which a later load only warns about.
 */
package oracle.jvmd.agent.instrumentation;

import java.lang.instrument.Instrumentation;

import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentApi;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextData;
import oracle.jvmd.agent.instrumentation.engines.InstrumentationEnginesManager;

public class Agent {
  private static Instrumentation instSingleton;
  private static WldfFilterPreProcessor transformer = null;
  /**
   * Stays true once an unload happened; a later agentmainLoad logs a warning but still proceeds.
   */
  private static boolean isUndeployed = false;

  public static void premain(String args, Instrumentation inst) {
    JvmdInstrumentationAgentApi.getInstance().setLoaded();
    // Unlike agentmain, no argument string is handed to the configuration here.
    Configuration.getInstance().init(null);
    initLogsConfig(args);
    AgentLogger.getInstance().info("Jvmd instrumentation agent premain called");
    // The duplicate check comes after configuration and logging were set up again, so a second
    // -javaagent still runs those steps before being ignored.
    if (instSingleton != null) {
      AgentLogger.getInstance().warning("Multiple -javaagent parameters in the command line. Second -javaagent instance ignored");
      return;
    }
    AgentLogger.getInstance().info("Jvmd instrumentation premain starting");
    instSingleton = inst;

    initAgent(args);
    try {
        transformer = new WldfFilterPreProcessor();
        // Registered with retransform capability, so runtime monitoring can reweave loaded
        // classes. At premain time application classes are not loaded yet, so no retransformation
        // pass follows and init is complete here.
        inst.addTransformer(transformer, true);
        ClassRetransformer.getInstance().setInstrumentation(inst);
        JvmdInstrumentationAgentApi.getInstance().setInstrumentationAgentInitComplete(true);
    } catch (Throwable th) {
      AgentLogger.getInstance().logException("Exception in premain", th);
    }
  }

  public static void agentmain(String args, Instrumentation inst)
          throws Exception {
    JvmdInstrumentationAgentApi.getInstance().setLoaded();
    Configuration.getInstance().init(args);
    initLogsConfig(args);
    AgentLogger.getInstance().info("Jvmd instrumentation agent agentmain called");
    
    // Boolean.valueOf gives false for null or any text other than "true" (case ignored), so a
    // missing load key leads to an unload.
    boolean isLoad = Boolean.valueOf(Configuration.getInstance().getString("load"));
    if (isLoad) {
      agentmainLoad(args, inst);
    } else {
      agentmainUnload(args, inst);
    }
  }

  public static void agentmainLoad(String args, Instrumentation inst)
          throws Exception {
    AgentLogger.getInstance().info("Jvmd instrumentation agent loading");
    if (isUndeployed) {
      AgentLogger.getInstance().warning("ERROR: JVMD was previously unloaded in this JVM. JVM restart is required if a new version of JVMD has been deployed");
    }
    
    // instSingleton is assigned only after the transformer is added, so if initAgent or
    // addTransformer throws, the agent stays unloaded and a later load can try again.
    if (instSingleton != null) {
      AgentLogger.getInstance().severe("ERROR: JVMD instrumentation agent already loaded");
      return;
   }
    try {
      initAgent(args);
      AgentLogger.getInstance().fine("Adding primary transformer");
      transformer = new WldfFilterPreProcessor();
      inst.addTransformer(transformer, true);
      instSingleton = inst;
      ClassRetransformer classRetransformer = ClassRetransformer.getInstance();
      classRetransformer.setInstrumentation(inst);
      // Classes loaded before the attach have to be rewoven; this starts a background thread and
      // returns at once, and that thread reports init complete when it finishes.
      classRetransformer.retransformAll();
    } catch (Throwable th) {
      AgentLogger.getInstance().logException("Exception during agentmain", th);
    }
  }

  public static void agentmainUnload(String args, Instrumentation inst) {
    if (instSingleton != null) {
      isUndeployed = true;
      JvmdInstrumentationAgentApi.getInstance().setLoaded(false);
      AgentLogger.getInstance().info("Jvmd instrumentation agent unloading");
      JvmdInstrumentationAgentApi.getInstance().forceStopInstrumentation();
      destroyAgent();
      if (transformer != null) {
        // Transforming is switched off before the retransformation pass starts; then the engines
        // and the transformer are removed and instSingleton is cleared so a later load is
        // accepted.
        transformer.setTransforming(false);
        ClassRetransformer classRetransformer = ClassRetransformer.getInstance();
        classRetransformer.setInstrumentation(inst);
        classRetransformer.retransformAll();
        InstrumentationEnginesManager.getInstance().removeEngines();
        instSingleton.removeTransformer(transformer);
        instSingleton = null;
      }
    }
  }

  private static void initLogsConfig(String args) {
    AgentLogger.getInstance().config("JVMD instrumentation agent arguments: %s", args);
    // A system property overrides the configured value, for the log level and the log file alike.
    String logLevel = System.getProperty("jvmd.instrumentationAgent.loglevel", 
            Configuration.getInstance().getString("jvmd.instrumentationAgent.loglevel"));
    String logFile = System.getProperty("jvmd.instrumentationAgent.logfile", 
            Configuration.getInstance().getString("jvmd.instrumentationAgent.logfile"));
    AgentLogger.getInstance().setLogFile(logFile);
    AgentLogger.getInstance().setlevel(logLevel);
    Configuration.getInstance().printProperties();
  }
  
  private static void initAgent(String args) {
    int cleanupInterval = Configuration.getInstance().getInt("jvmd.instrumentationAgent.cleanup.interval");
    ContextData.getInstance().init(cleanupInterval);
    ActionStatisticsCollector.init(Configuration.getInstance().getInt("jvmd.instrumentationAgent.action.statistics.interval"));
    boolean waitForJvmd = Configuration.getInstance().getBoolean("jvmd.instrumentationAgent.waitForJvmd");
    // Passes false to setInstrumentation when waitForJvmd is set, true otherwise.
    JvmdInstrumentationAgentApi.getInstance().setInstrumentation(!waitForJvmd);
  }
  
  private static void destroyAgent() {
    // Stops the collectors in reverse of the order initAgent started them, then clears
    // configuration and the API singleton.
    ActionStatisticsCollector.destroy();
    ContextData.getInstance().destroy();
    Configuration.getInstance().destroy();
    JvmdInstrumentationAgentApi.destroyJvmdInstrumentationAgentApi();
  }



}
