/*
 * Creates and completes per-request context data for servlet-style calls, acting only at the
 * outermost level of nested calls on a thread. Entry first asks the shared Throttler for
 * permission and raises a per-thread nesting counter. At level 0 it builds a RequestInfoExtractor
 * from the this-object and the first two arguments, adds a DMS header and passes it to the
 * handler. Exit always notifies the Throttler and lowers the counter. When leaving level 1, it
 * marks the extractor complete and runs handler post-processing and the superclass hook.
 */
package oracle.jvmd.agent.probes.contextdata.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import java.util.logging.Level;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextData;
import oracle.jvmd.agent.contextdata.common.Throttler;
import oracle.jvmd.agent.contextdata.dms.DmsExtractor;
import oracle.jvmd.agent.contextdata.requestinfo.RequestInfoExtractor;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

public class ContextDataRequestInfoAction extends ContextDataAction implements ContextDataInfo {
  
  private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("ContextDataRequestInfoAction");
  
  // Tracks servlet nesting per thread, so that only the outermost servlet call in the
  // hierarchy creates and completes a RequestInfo object.
  private static ThreadLocal<Integer> servletNestingLevelThreadLocal = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      // Starting at 0 means the first entry on a thread reads level 0 and is treated as outermost.
      return 0;
    }
  };

  public ContextDataRequestInfoAction() {
    super();
  }
  
  @Override
  public void preProcess(LocalHolder lh, APMActionState actionState) {
    // A throttled entry returns before the try block, so it neither raises the nesting counter nor
    // records statistics.
    boolean shouldProcessRequest = Throttler.getInstance().pointcutStarted();
    if (!shouldProcessRequest) {
      // request is throttled
      return;
    }
    try {
      actionStatistics.actionStarted();
      Integer servletNestingLevel = servletNestingLevelThreadLocal.get();
      if (servletNestingLevel == null) {
        servletNestingLevel = 0;
      }
      // The branch is decided by the value read before incrementing. Example: servlet A calls
      // servlet B. A reads 0 and stores 1, so it creates the extractor; B reads 1 and stores 2, so
      // it is skipped.
      servletNestingLevelThreadLocal.set(servletNestingLevel + 1);
      if (servletNestingLevel == 0) {
        // only service requests for the outermost servlet
        super.preProcess(lh, actionState);
        int paramsCount = getParamCount(lh, actionState);
        Object servletObject = getThis(lh, actionState);
        Object requestObject = null;
        // The request or response stays null when the intercepted call has fewer than one or two
        // arguments.
        if (paramsCount >= 1) {
          requestObject = getParam(lh, actionState, 0);
        }
        Object responseObject = null;
        if (paramsCount >= 2) {
          responseObject = getParam(lh, actionState, 1);
        }
        if (AgentLogger.getInstance().isLoggable(Level.FINEST)) {
          AgentLogger.getInstance().finest("Preprocesing %s request %s",  this.getClass().getName(), requestObject);
        }
        RequestInfoExtractor requestInfoExtractor = new RequestInfoExtractor(servletObject, requestObject, responseObject);
        requestInfoExtractor.addDmsHeader();
        CONTEXTDATA_HANDLER.handleObjectPreProcess(requestInfoExtractor);
      }
    } catch (Throwable t) {
        // Make sure no exception escapes
        AgentLogger.getInstance().logException("Exception in ContextDataRequestInfoAction.preProcess", t);
    } finally {
      actionStatistics.actionEnded(0);
    }
  }
  
  @Override
  public void postProcess(LocalHolder lh, APMActionState actionState, Throwable ex) {
    int count = 0;
    // Runs on every exit, outside the try block, without checking whether the matching entry was
    // throttled.
    Throttler.getInstance().pointcutEnded();
    try {
      actionStatistics.actionStarted();
      Integer servletNestingLevel = servletNestingLevelThreadLocal.get();
      if (servletNestingLevel == null) {
        servletNestingLevel = 0;
      }
      // This guard keeps the counter from dropping below 0 when an exit arrives with no recorded
      // entry.
      if (servletNestingLevel > 0) {
        servletNestingLevelThreadLocal.set(servletNestingLevel - 1);
      }
      // Compares the value read before decrementing. Continuing the example, B's exit reads 2 and
      // stores 1, doing nothing; A's exit reads 1 and stores 0, so only A completes the request.
      if (servletNestingLevel == 1) {
        // leaving the outermost servlet: complete the request
        count = 1;
        Object servletObject = getThis(lh, actionState);
        // Looked up by the same this-object used when the extractor was created. If it is null,
        // setComplete is skipped, but handler post-processing and super.postProcess still run.
        RequestInfoExtractor requestInfoExtractor = (RequestInfoExtractor)
                ContextData.getInstance().getContextDataObjectForCurrentThread(servletObject);
        if (AgentLogger.getInstance().isLoggable(Level.FINEST)) {
          AgentLogger.getInstance().finest("Postprocesing %s request %s",  this.getClass().getName(),
                  requestInfoExtractor != null ? requestInfoExtractor.getObject() : null);
        }
        if (requestInfoExtractor != null) {
          requestInfoExtractor.setComplete();
        }
        CONTEXTDATA_HANDLER.handleObjectPostProcess(DmsExtractor.dmsContextManagerClass);
        super.postProcess(lh, actionState, ex);
      }
    } catch (Throwable t) {
        // Make sure no exception escapes
        AgentLogger.getInstance().logException("Exception in ContextDataRequestInfoAction.postProcess", t);
    } finally {
      // Reports 1 only when this exit entered the outermost-completion branch, even if that branch
      // later threw; otherwise it reports 0.
      actionStatistics.actionEnded(count);
    }
  }
}
