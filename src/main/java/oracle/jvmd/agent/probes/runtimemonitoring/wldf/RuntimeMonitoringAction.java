package oracle.jvmd.agent.probes.runtimemonitoring.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import java.util.logging.Level;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.instrumentation.actions.APMAroundAction;
import oracle.jvmd.agent.instrumentation.handlers.RuntimeMonitoringHandler;
import oracle.jvmd.agent.probes.runtimemonitoring.system.RuntimeMonitoringInfo;

/**
 * The diagnostic action which should be executed as part of the monitored method.
 * This action is used as an advice of around aspect:
 * <br>  
 * 1. preProcess() is called just before the monitored instruction and it stores the 
 * handler in the action state.
 * <br> 
 * 2. postProcess() is called just after the monitored instruction and 
 * it calls the stored handler.
 */
public class RuntimeMonitoringAction extends APMAroundAction implements RuntimeMonitoringInfo 
{
	/**
	 * This method is called just before instruction that is about to be monitored is executed,
	 * i.e. just before invocation of a monitored method.
	 * It should start measuring the execution time of the monitored method.
	 * @param localHolder - holder of local data.
	 * @param diagnosticActionState -  The diagnostic action state.
	 */
	@Override
	public void preProcess(LocalHolder localHolder, APMActionState diagnosticActionState)
	{
		  // The handler is kept in the action state so postProcess reports to the same instance
		  // that received methodStarted.
		  RuntimeMonitoringHandler handler = RUNTIME_MONITORING_HANDLER;
	      diagnosticActionState.context = handler;
	    
	      String className = localHolder.jp.getClassName();
	      String methodName = localHolder.jp.getMethodName();

	      // Checking the level first skips the varargs logging call when FINEST is off.
	      if(AgentLogger.getInstance().isLoggable(Level.FINEST))
	      {
	    	  AgentLogger.getInstance().finest("Monitored method %s.%s started", className, methodName);
	      }
	      
	      // Timing starts only after the logging above, so that logging is not part of the
	      // measured time.
	      handler.methodStarted(className, methodName);
	}
	
	
	/**
	 * The post-process method. The throwable is not used.
	 * @param localHolder - holder of local data.
	 * @param diagnosticActionState -  The diagnostic action state.
	 * @param t - The throwable thrown by the monitored method, if any.
	 */
	@Override
	public void postProcess(LocalHolder localHolder, APMActionState diagnosticActionState, Throwable t)
	{
		// Reads back the handler that preProcess stored; the cast depends on preProcess having run
		// on this same state.
		RuntimeMonitoringHandler handler = (RuntimeMonitoringHandler) diagnosticActionState.context;
	      
		String className = localHolder.jp.getClassName();
		String methodName = localHolder.jp.getMethodName();

		// Timing ends before the logging below, so that logging is not part of the measured time.
		handler.methodEnded(className, methodName);

		if(AgentLogger.getInstance().isLoggable(Level.FINEST))
		{
			AgentLogger.getInstance().finest("Monitored method %s.%s ended", className, methodName);
		}
	}
	 
}
