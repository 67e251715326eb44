/*
 * Primary engine with a fixed name whose monitor specifications come from
 * WldfConfiguration.readPointcutProperties(); the base class builds the weaver from them on first
 * use.
 */
package oracle.jvmd.agent.instrumentation.engines;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base.MonitorSpecificationBase;

import oracle.jvmd.agent.instrumentation.WldfConfiguration;

public class PrimaryInstrumentationEngine extends InstrumentationEngine {

    public static final String ENGINE_NAME = "JvmdWldfEngine.Primary";
    
    
    @Override
    protected MonitorSpecificationBase[] prepareMonitorSpecifications() {
        return WldfConfiguration.readPointcutProperties();
    }

    @Override
    public String getEngineName() {
        return(PrimaryInstrumentationEngine.ENGINE_NAME);
    }
    
}
