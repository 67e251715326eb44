/*
 * Reweaves classes that are already loaded by asking the JVM to retransform them, so the
 * registered transformer sees their bytes again. It works either on every eligible class, in a
 * background daemon thread, or on all loaded classes with one given name. Both paths need
 * setInstrumentation to have been called first, and both do nothing when the JVM does not support
 * retransformation. The bulk pass filters in two stages, first loader and name checks and then the
 * engines' wouldClassBeInstrumented, logs timing statistics and reports through the agent API
 * whether init completed.
 */
package oracle.jvmd.agent.instrumentation;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;

import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentApi;
import oracle.jvmd.agent.contextdata.common.AgentLogger;

public class ClassRetransformer
{
  // Singleton
  private static ClassRetransformer instance = new ClassRetransformer();
  /**
   * Set by Agent before retransformation is requested; read by the background thread and by
   * retransformClass.
   */
  private Instrumentation instrumentation;
  
  private ClassRetransformer()
  {
  }
  
  public static ClassRetransformer getInstance()
  {
    return instance;
  }
  
  public void retransformAll()
  {
    startRetransformationThread();
  }
  
  /**
   * A daemon thread does not keep the JVM alive and lets the caller return at once; the system
   * class loader is its context loader.
   */
  private void startRetransformationThread()
  {
    Thread retransformationThread = new Thread() {
      public void run() {
        retransformAllInternal();
      }
    };
    
    retransformationThread.setName("JVMD instrumentation agent retransformation thread");
    retransformationThread.setContextClassLoader(ClassLoader.getSystemClassLoader());
    retransformationThread.setDaemon(true);
    retransformationThread.start();
  }
  
  private void retransformAllInternal()
  {
    try
    {
      // When retransformation is unsupported nothing happens and init complete is not reported
      // either way.
      if (instrumentation.isRetransformClassesSupported())
      {
        Class<?>[] allClasses = instrumentation.getAllLoadedClasses();

        AgentLogger.getInstance().info("Starting class retransformation...");
        
        // First phase: only modifiable classes outside the boot/extension loaders that pass the filter
        final long startTime = System.nanoTime();
        long filterTime;
        long retransformationTime;
        ArrayList<Class<?>> firstPhaseClassesList = new ArrayList<Class<?>>(allClasses.length);
        for (Class<?> c : allClasses) {
          // Applies the same loader and filter checks as preProcessGeneric, so classes skipped at
          // load time are not retransformed.
          if (instrumentation.isModifiableClass(c) && !AbstractFilterPreProcessor.extOrBoot(c.getClassLoader()) && AbstractFilterPreProcessor.shallPreProcess(c.getName())) {
                  firstPhaseClassesList.add(c);
          }
        }

        // Second phase: keep only the classes some instrumentation engine would actually instrument
        final long retransformFilteringStartTime = System.nanoTime();
        ArrayList<Class<?>> filteredClassesList = new ArrayList<Class<?>>(firstPhaseClassesList.size());
        for (Class<?> c : firstPhaseClassesList) {
          if (ClassInstrumentor.wouldClassBeInstrumented(c)) {
            filteredClassesList.add(c);
          }
        }
        final long retransformStartTime = System.nanoTime();
        // Classes are retransformed one at a time, reusing a single-element array; an exception on
        // one class leaves the loop, skips the rest and reports init as not complete.
        final Class<?>[] oneClassArray = new Class<?>[1];
        for (Class<?> c : filteredClassesList) {
          oneClassArray[0] = c;
          instrumentation.retransformClasses(oneClassArray);
        }

        final long retransformationEndTime = System.nanoTime();
        // Nanoseconds divided by 1,000,000 give whole milliseconds, truncated; e.g. 2,750,000 ns
        // becomes 2 ms.
        filterTime = (retransformStartTime-retransformFilteringStartTime) / (1000 * 1000);
        retransformationTime = (retransformationEndTime-retransformStartTime) / (1000 * 1000);
      
        // Per-class averages divide whole milliseconds as integers, so 5 ms over 10 classes logs
        // 0; "N/A" avoids dividing by zero when a phase kept no classes.
        AgentLogger.getInstance().info("Class re-transformation completed. Re-transformation statistics:\n" + 
                                       "Loaded classes: %d\n" + 
                                       "Classes ignored by first filtering phase: %d\n" + 
                                       "Classes ignored by secondary filtering phase: %d\n" +
                                       "Classes re-transformed: %d\n" +
                                       "Time spent on re-transformation process: %d ms\n" +
                                       "Secondary filtering phase duration: %d ms (%s ms per class)\n" + 
                                       "Time spent on re-transformed classes: %d ms (%s ms per class)",
                                       allClasses.length,           
                                 allClasses.length - firstPhaseClassesList.size(),
                                 firstPhaseClassesList.size() - filteredClassesList.size(),
                                 filteredClassesList.size(),
                                 ((retransformationEndTime-startTime)/(1000*1000)), 
                                 filterTime, firstPhaseClassesList.size() > 0 ? Integer.toString((int)(filterTime / firstPhaseClassesList.size())) : "N/A", 
                                 retransformationTime, filteredClassesList.size() > 0 ? Integer.toString((int)retransformationTime / filteredClassesList.size()) : "N/A");
        JvmdInstrumentationAgentApi.getInstance().setInstrumentationAgentInitComplete(true);
      }       
    } catch (Throwable th) {
      AgentLogger.getInstance().logException("Exception while retransforming classes", th);  
      JvmdInstrumentationAgentApi.getInstance().setInstrumentationAgentInitComplete(false);
    }
  }
  
  /**
   * Matches by exact name, so same-named classes from different loaders are all retransformed; the
   * loader and filter checks apply but not the engines' check, and the work runs on the caller's
   * thread.
   */
  public void retransformClass(String className)
  {
    try
    {
      if (instrumentation.isRetransformClassesSupported())
      {
        Class<?>[] allClasses = instrumentation.getAllLoadedClasses();
        ArrayList<Class<?>> allClassesList = new ArrayList<Class<?>>(allClasses.length);
        
        for (Class<?> c : allClasses) {
          if (c.getName().equals(className) &&
              instrumentation.isModifiableClass(c) && 
              !AbstractFilterPreProcessor.extOrBoot(c.getClassLoader()) && 
              AbstractFilterPreProcessor.shallPreProcess(c.getName())) {
                  allClassesList.add(c);
          }
        }
        
        if (allClassesList.size() > 0) {
          Class<?>[] oneClassArray = new Class<?>[1];
          for (Class<?> c : allClassesList) {
            oneClassArray[0] = c;
            instrumentation.retransformClasses(oneClassArray);
          }
        } else {
          // Reached when no loaded class both has this name and passes the checks, including a
          // class that is loaded but filtered out.
          AgentLogger.getInstance().warning(
                                    "Could not instrument class %s for runtime monitoring: Class not found", className);
        }
      }    
    }
    catch (Throwable th)
    {
      AgentLogger.getInstance().logException("Exception while retransforming classes", th);
    }
  }
  
  public Instrumentation getInstrumentation()
  {
    return instrumentation;
  }
  
  public void setInstrumentation(Instrumentation instrumentation)
  {
    this.instrumentation = instrumentation;
  }
}
