/*
 * Runs a class's bytes through the primary instrumentation engine and then through each engine the
 * InstrumentationEnginesManager lists, each engine receiving the latest bytes produced so far.
 * wouldClassBeInstrumented asks the same engines, primary first, whether they would change a given
 * class. The only state is the singleton instance.
 */
package oracle.jvmd.agent.instrumentation;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.engines.InstrumentationEngine;
import oracle.jvmd.agent.instrumentation.engines.InstrumentationEnginesManager;

/**
 * Requests the JVMD instrumentation agent weave the specified classes.
 */
public class ClassInstrumentor {

  private static ClassInstrumentor instance = new ClassInstrumentor();

  private ClassInstrumentor() {
  }

  public ClassInstrumentor getInstance() {
    return instance;
  }

  /**
   * An engine returning null leaves the class alone, and the next engine gets the last non-null
   * result. Example: primary returns A, engine 1 null, engine 2 B; engine 1 and engine 2 both
   * receive A, and B is returned.
   */
  public static byte[] weaveClass(String className, byte[] originalBytecode, ClassLoader loader) {
    if (originalBytecode == null) {
      return null;
    }
  
    InstrumentationEnginesManager instrumentationEnginesManager = InstrumentationEnginesManager.getInstance();    
    byte[] newBytecode = instrumentationEnginesManager.getPrimaryEngine().weaveClass(className, originalBytecode, loader);
    byte[] bytecode;

    if (newBytecode != null)
    {
      bytecode = newBytecode;
    }
    else
    {
      bytecode = originalBytecode;
    }
    
    for (InstrumentationEngine instrumentationEngine : instrumentationEnginesManager.getEngines())
    {
      if (newBytecode != null)
      {
        bytecode = newBytecode;
      }
      newBytecode = instrumentationEngine.weaveClass(className, bytecode, loader);
    }
    if (newBytecode != null)
    {
      bytecode = newBytecode;
    }
  
    // The latest bytes an engine produced, or null when no engine changed the class.
    return bytecode != originalBytecode ? bytecode : null;
  }

  public static boolean wouldClassBeInstrumented(Class<?> clazz) {
    // Starts as true, so if the primary engine's check throws, the class is reported as
    // instrumentable.
    boolean answer = true;
    try {
      InstrumentationEnginesManager instrumentationEnginesManager = InstrumentationEnginesManager.getInstance();
      answer = instrumentationEnginesManager.getPrimaryEngine().wouldClassBeInstrumented(clazz);
      // The other engines are asked only when the primary says no; the first yes ends the search.
      if (!answer) {
        for (InstrumentationEngine instrumentationEngine : InstrumentationEnginesManager.getInstance().getEngines()) {
          answer = instrumentationEngine.wouldClassBeInstrumented(clazz);
          if (answer) {
            break;
          }
        }
      }
    } catch (Throwable t) {
      AgentLogger.getInstance().logException("Exception while checking wouldClassBeInstrumented for %s", t, clazz.toString());
    }
    return answer;
  }
}
