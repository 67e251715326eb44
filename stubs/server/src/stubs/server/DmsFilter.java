/*
 * Part of the application-server stand-in (see README, "Stand-ins"): what DMS does around each
 * request. Installed only when the DMS stand-in is on the class path.
 */
package stubs.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.dms.context.DMSContextManager;
import oracle.dms.context.ExecutionContext;
import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentImpl;

/** Starts the request's DMS execution context, from its X-ORACLE-DMS-ECID header, and tells the agent. */
public class DmsFilter implements Filter {
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    ExecutionContext context = DMSContextManager.startContext(((HttpServletRequest) request).getHeader("X-ORACLE-DMS-ECID"));
    JvmdInstrumentationAgent agent = new JvmdInstrumentationAgentImpl();
    agent.notifyDmsExecutionContextStarted(context);
    try {
      chain.doFilter(request, response);
    } finally {
      agent.notifyDmsExecutionContextEnded(context);
      DMSContextManager.endContext();
    }
  }
}
