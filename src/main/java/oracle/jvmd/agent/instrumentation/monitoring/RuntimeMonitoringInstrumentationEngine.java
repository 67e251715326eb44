/*
 * Builds one runtime-monitoring specification for a single class and method. The two names are
 * formatted into an execution pointcut, and WldfConfiguration pairs that pointcut with a fixed
 * action class. The engine's name is derived from the same two names, so a caller can work out an
 * engine's name from the class and method without having an instance.
 */
package oracle.jvmd.agent.instrumentation.monitoring;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base.MonitorSpecificationBase;

import oracle.jvmd.agent.instrumentation.WldfConfiguration;
import oracle.jvmd.agent.instrumentation.engines.InstrumentationEngine;

public class RuntimeMonitoringInstrumentationEngine extends InstrumentationEngine {
  private String className;
  private String methodName;

  private static final String ENGINE_NAME_PREFIX = "JvmdWldfEngine.RuntimeMonitoring";
  /**
   * The class is filled in first and the method second, so a.B and run give "execution( * a.B
   * run(...))".
   */
  private static final String POINTCUT_FORMAT_STRING = "execution( * %s %s(...))";
  private static final String actionClass = "oracle.jvmd.agent.probes.runtimemonitoring.wldf.RuntimeMonitoringAction";

  public RuntimeMonitoringInstrumentationEngine(String className,
                                                String methodName) {
    this.className = className;
    this.methodName = methodName;
  }

  @Override
  protected MonitorSpecificationBase[] prepareMonitorSpecifications() {
    String pointcutExpressionString = String.format(POINTCUT_FORMAT_STRING, this.className, this.methodName);
    MonitorSpecificationBase monitorSpecificationBase =
      WldfConfiguration.createRuntimeMonitor(this.className, RuntimeMonitoringInstrumentationEngine.actionClass,
                                             pointcutExpressionString);

    return new MonitorSpecificationBase[] { monitorSpecificationBase };
  }

  @Override
  public String getEngineName() {
    return getEngineName(this.className, this.methodName);
  }

  public static String getEngineName(String className, String methodName) {
    // For example, a.B and run give JvmdWldfEngine.RuntimeMonitoring[a.B.run].
    return ENGINE_NAME_PREFIX + '[' + className + '.' + methodName + ']';
  }

  public String getClassName() {
    return this.className;
  }

  public String getMethodName() {
    return this.methodName;
  }

  public static String getActionClass() {
    return actionClass;
  }
}
