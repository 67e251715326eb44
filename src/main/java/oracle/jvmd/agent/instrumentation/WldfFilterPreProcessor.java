/*
 * Class-file transformer that passes each loaded class to the base class's generic pre-processing
 * while transforming is on, and weaves classes through ClassInstrumentor. Its monitor
 * specifications come from the WLDF pointcut property file.
 */
package oracle.jvmd.agent.instrumentation;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base.InstrumentationEngineConstants;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base.MonitorSpecificationBase;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

/**
 * This operates on the WLDF side
 */
public class WldfFilterPreProcessor extends AbstractFilterPreProcessor implements 
		ClassFileTransformer, InstrumentationEngineConstants
{
	/**
	 * While this is false, transform returns null, which tells the JVM to keep the class bytes
	 * unchanged.
	 */
	protected boolean isTransforming = true;
	
	public static boolean isDebugPrint = false;

	/**
	 * readPointcutProperties returns null when reading the pointcut configuration throws.
	 */
	protected MonitorSpecificationBase[] prepareMonitorSpecifications()
	{
		// WLDF selects the pointcuts dynamically, from the property file
		return WldfConfiguration.readPointcutProperties();
	}
	
	@Override
	public byte[] transform( ClassLoader loader, String className, Class<?> redef,	ProtectionDomain prot, byte[] bytes)
	{
		if (this.isTransforming)
			return preProcessGeneric(className, bytes, loader);
		else
			return null;
	}
	
	@Override
	protected byte[] weaveClass(String className, byte[] originalBytecode, ClassLoader loader)
	{
		// Null bytecode is returned as null without calling ClassInstrumentor.
		if (originalBytecode == null)
			return null;
		
		return ClassInstrumentor.weaveClass(className, originalBytecode, loader );
	}

	public void setTransforming(boolean isTransforming) 
	{
		this.isTransforming = isTransforming;
	}

}
