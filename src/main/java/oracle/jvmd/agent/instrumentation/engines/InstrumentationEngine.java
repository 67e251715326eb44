/*
 * Owns one lazily built InstrumentorEngineBase weaver per engine, built from the name and monitor
 * specifications that a subclass supplies. Every public entry point calls initializeWeaver first,
 * so the weaver is built on first use under double-checked locking. If construction throws, the
 * weaver stays null, the failure is logged, and each later call tries again. While it is null,
 * weaveClass returns the bytecode it was given and the name-based check answers false.
 */
package oracle.jvmd.agent.instrumentation.engines;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.InstrumentationException;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base.InstrumentorEngineBase;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base.MonitorSpecificationBase;

import java.util.Properties;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.APMInstrumentationSupport;

public abstract class InstrumentationEngine {

    /**
     * System property read by the instrumentor; prepareInstrumentorEngineSettings fills in a
     * default only when it is unset.
     */
    private static final String WLDF_CLASS_INFO_MAP_MAX_SIZE_SYSTEM_PROPERTY_KEY = "com.oracle.jvmd.repackaged.instrumentor.instrumentor.ClassInfoMapMaxSize";
    
    /**
     * Volatile so that the unsynchronized null check in initializeWeaver sees a fully constructed
     * weaver published by another thread.
     */
    private volatile InstrumentorEngineBase weaver = null;
    private Object weaverInitializeLock = new Object();

    protected abstract MonitorSpecificationBase[] prepareMonitorSpecifications();
    
    public abstract String getEngineName();
    
    /**
     * Builds a fresh Properties object on each call. The class map size is set JVM-wide as a
     * system property, not as an engine setting, and an existing value is kept. For example, a
     * value of 5000 passed at startup stays 5000, while an unset property becomes 100000.
     */
    public static Properties prepareInstrumentorEngineSettings() {

        Properties settings = new Properties();

        settings.setProperty("SupportClassName", APMInstrumentationSupport.class.getName());
        settings.setProperty("ThrowableCaptured", "true");
        settings.setProperty("UseLocalHolder", "ALWAYS");
        settings.setProperty("SensitiveOptimize", "false");
        settings.setProperty("V16ComputeFrames", "false");
        settings.setProperty("AllowHotswap", "true");
        settings.setProperty("HotSwapWithNoAux", "true");

        // we set the default classInfoMapMaxSize here, unless the system property
        // WLDF_CLASS_INFO_MAP_MAX_SIZE_SYSTEM_PROPERTY_KEY is already set
        if (System.getProperty(WLDF_CLASS_INFO_MAP_MAX_SIZE_SYSTEM_PROPERTY_KEY) == null) {
            System.setProperty(WLDF_CLASS_INFO_MAP_MAX_SIZE_SYSTEM_PROPERTY_KEY, "100000");
        }

        return(settings);

    }
   
    
    protected void initializeWeaver() {

        if (this.weaver == null) {
            
            synchronized(this.weaverInitializeLock) {
            
                // The second check inside the lock stops two threads that both saw null from each
                // building a weaver.
                if (this.weaver == null) {

                    String engineName = this.getEngineName();
                    
                    try {

                        MonitorSpecificationBase[] monSpecs = prepareMonitorSpecifications();

                        Properties settings = prepareInstrumentorEngineSettings();
                   
                        this.weaver = new InstrumentorEngineBase(engineName, monSpecs, settings);

                        AgentLogger.getInstance().fine("Completed initialization of weaver %s", engineName);

                    } catch (Exception ex) {

                        // The exception is logged and not rethrown, so callers continue without
                        // instrumentation.
                        AgentLogger.getInstance().logException("Failed to initialize WLDF weaver %s", ex, engineName);

                    }

                }
                
            }
            
        }
        else {
            
            AgentLogger.getInstance().finer("Weaver is already initialized");
                        
        }
        
    }
    
    /**
     * Returns the input array untouched when no weaver exists; otherwise the weaver's result is
     * returned.
     */
    public byte[] weaveClass(String className, byte[] bytecode, ClassLoader loader) {
        
        // We modify bytecode only when target weaver != null
        byte[] newBytecode = bytecode;
        
        this.initializeWeaver();

        if (this.weaver != null) {
        
            newBytecode = this.weaver.instrumentClass(loader, className, bytecode);
            
        }

        return newBytecode;

    }
    
    public boolean wouldClassBeInstrumented(Class clazz) {
        
        this.initializeWeaver();
        
        boolean wouldBeInstrumented = false;
        
        try {
            
            // When the answer cannot be determined this variant returns true, as the other one
            // does, so the class still goes through weaving.
            wouldBeInstrumented = this.weaver != null && this.weaver.wouldClassBeInstrumented(clazz);
            
        }
        catch (InstrumentationException e) {
            
            AgentLogger.getInstance().finer("Class %s will be instrumented because WLDF cannot determine if it should be instrumented or not", clazz.getName());
            
            // Any InstrumentationException is treated as "instrument", so a class whose status is
            // unknown is still passed to weaving.
            wouldBeInstrumented = true;
            
        }
        
        return wouldBeInstrumented;
        
    }
    
    /**
     * Same rules as the Class variant but keyed by loader and name; with no weaver the answer is
     * false, not true.
     */
    public boolean wouldClassBeInstrumented(ClassLoader classLoader, String className) {
        
        this.initializeWeaver();
        
        boolean wouldBeInstrumented = false;
        
        try {
            
            wouldBeInstrumented = this.weaver != null && this.weaver.wouldClassBeInstrumented(classLoader, className);
            
        }
        catch (InstrumentationException e) {
            
            AgentLogger.getInstance().finer("Class %s will be instrumented because WLDF cannot determine if it should be instrumented or not", className);
            
            wouldBeInstrumented = true;
            
        }
        
        return wouldBeInstrumented;
        
    }

    @Override
    public String toString() {
        // Engines print as their name, the same key used by InstrumentationEnginesManager.
        return getEngineName();
    }
    
    
}
