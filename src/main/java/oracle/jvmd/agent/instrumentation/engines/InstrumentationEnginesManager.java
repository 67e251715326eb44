/*
 * Eagerly created singleton that keeps a name-keyed registry of additional instrumentation engines
 * next to one primary engine. The primary engine is created in the constructor and is never stored
 * in the map, so removeEngines and getEngines do not touch it.
 */
package oracle.jvmd.agent.instrumentation.engines;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class InstrumentationEnginesManager {

    private static InstrumentationEnginesManager instance = new InstrumentationEnginesManager();
    private ConcurrentHashMap<String, InstrumentationEngine> enginesMap = new ConcurrentHashMap<>();
    private InstrumentationEngine primaryInstrumentationEngine;
    
    private InstrumentationEnginesManager() {
        super();
        this.primaryInstrumentationEngine =  new PrimaryInstrumentationEngine();
    }
    
    public static InstrumentationEnginesManager getInstance() {
        return instance;
    }
        
    /**
     * Keys by getEngineName(); if an engine with that name is already registered, it is kept and
     * returned, otherwise the new one is added and null is returned.
     */
    public InstrumentationEngine addEngine(InstrumentationEngine instrumentationEngine) {
        
        return enginesMap.putIfAbsent(instrumentationEngine.getEngineName(), instrumentationEngine);
        
    }
    
    /**
     * Removes by name only, so a different instance registered under the same name is removed too.
     */
    public InstrumentationEngine removeEngine(InstrumentationEngine instrumentationEngine) {
        
        return enginesMap.remove(instrumentationEngine.getEngineName());
        
    }
    
    public InstrumentationEngine removeEngine(String engineName) {
        
        return enginesMap.remove(engineName);
        
    }
    
        
    public void removeEngines() {
        
        enginesMap.clear();
        
    }
    
    public Collection<InstrumentationEngine> getEngines() {
        
        // The values view follows later additions and removals.
        return(enginesMap.values());
        
    }

    public InstrumentationEngine getPrimaryEngine() {
        return primaryInstrumentationEngine;
    }

}
