/*
 * Serves an HTML status page for the instrumentation agent on GET requests. doGet reads an
 * optional refresh parameter and loads the agent implementation by reflection. It then writes, in
 * order: the status and throttling settings, the instrumentation engines, the per-method runtime
 * monitoring totals, per-thread request data, completed requests, aggregated request counters and
 * internal action statistics. Names and attribute values taken from threads, requests and
 * monitored methods go through escapeHtml before they reach the page. A Throwable raised from the
 * thread section onward is written into the page as a stack trace, and the page is then closed.
 */
package oracle.jvmd.jvmdinfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.ThreadAttributes;
import oracle.jvmd.agent.api.ThreadAttributes.RequestInformation;
import oracle.jvmd.agent.api.TimesResourcesCounters;
import oracle.jvmd.agent.contextdata.TimesResourcesDiff;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.Throttler;
import oracle.jvmd.agent.instrumentation.engines.InstrumentationEngine;
import oracle.jvmd.agent.instrumentation.engines.InstrumentationEnginesManager;
import oracle.jvmd.agent.runtimemonitoring.RuntimeMonitoringData;
import oracle.jvmd.agent.runtimemonitoring.RuntimeMonitoringData.RuntimeMonitoringMethodData;

/**
 * <p>Title: JVMD Instrumentation Agent JVMDInfo servlet</p>
 */
public class JvmdInfo extends HttpServlet {
    /**
     * The charset only applies to the writer if it is set before getWriter is called, and doGet
     * keeps that order.
     */
    private static final String       CONTENT_TYPE = "text/html; charset=UTF-8";
    
    /*
     * (non-Java-doc)
     * @see javax.servlet.http.HttpServlet#HttpServlet()
     */
    public JvmdInfo() {
        super();
    }
    
    /*
     * (non-Java-doc)
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) throws ServletException {
        // Passing config to GenericServlet lets getServletConfig return it later.
        super.init(config);
    }
    
    /*
     * (non-Java-doc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType(CONTENT_TYPE);
        
        String refreshStr = request.getParameter("refresh");
        // A missing, non-numeric or non-positive value leaves the page without a Refresh header.
        // For example, refresh=5 makes the browser reload every 5 seconds, while refresh=abc is
        // treated as 0.
        int refresh = 0;
        if (refreshStr != null) {
            try {
                refresh = Integer.parseInt(refreshStr);
            }
            catch (NumberFormatException nfe) {
                refresh = 0;
            }
        }
        if (refresh > 0) {
            response.setIntHeader("Refresh", refresh);
        }
        // Stays null if the class cannot be loaded or instantiated. The status line checks for
        // null, but the thread section calls the agent directly, so that case ends in the catch at
        // the bottom.
        JvmdInstrumentationAgent jvmdInstrumentationAgent = null;
        // A flag reused by several listings: it is set when a listing has at least one entry, so
        // "None" is printed for empty ones.
        boolean found = false;
        try {
            // Instantiated through the no-argument constructor. Any failure goes to standard error
            // and leaves the agent null.
            Class<?> jvmdInstrumentationAgentClass = Class.forName("oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentImpl");
            jvmdInstrumentationAgent = (JvmdInstrumentationAgent)jvmdInstrumentationAgentClass.newInstance();

        }catch(Exception e){
            e.printStackTrace();
        }
        
        PrintWriter out = response.getWriter();
        
        out.println("<html>");
        out.println("<head><title>JVMD Instrumentation Agent Information</title></head>");
        out.println("<body>");
        out.println("<h1 align=\"center\">JVMD Instrumentation Agent Information </h1>");
        // The time the page was generated, in the server's default time zone and to the
        // millisecond.
        out.println("<p align=\"center\">Collected at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "</p>");
        out.println("<p align=\"center\"> <b><small> Status: " + (jvmdInstrumentationAgent != null && jvmdInstrumentationAgent.isInstrumenting() ? "Instrumenting" : "Not instrumenting") + "</small></b></p>");
        out.println("<p align=\"center\"> <b><small> Throttling Period: " + Throttler.getInstance().getThrottlingPeriod() 
        		+ " Throttling Count : " + Throttler.getInstance().getThrottlingCount() + "</small></b></p>");
        out.println("<h1>Instrumentation Engines</h1>"); 
        
        out.println("<h2>Active Engines</h2>"); 
        // The primary engine is written first, then each engine that getEngines returns, each one
        // as its toString text.
        out.println(InstrumentationEnginesManager.getInstance().getPrimaryEngine().toString()); 
        out.println("<br>");
        for (InstrumentationEngine engine : InstrumentationEnginesManager.getInstance()
                .getEngines()) {
        	out.println(engine.toString()); 
            out.println("<br>");
        }
        
        out.println("<h2>Runtime Monitoring Information</h2>"); 
        boolean runtimeMonitoringInfoExists = false;
        for (RuntimeMonitoringMethodData methodData : RuntimeMonitoringData.getInstance().getAllRuntimeMonitoringMethodData()) {
	        // The table header is written only when the first record arrives, so if nothing has
	        // been recorded the page shows "None" instead of an empty table.
	        if(!runtimeMonitoringInfoExists) {
	        	runtimeMonitoringInfoExists = true;
	            out.println("<table border=\"1\" style=\"width:70%\">"); 
	            out.println("<tr>"); 
	            out.println("<th>Class</th>"); 
	            out.println("<th>Method</th>"); 
	            out.println("<th>Count</th>"); 
	            out.println("<th>Accumulated time (nano)</th>"); 
	            out.println("</tr>"); 
	        }
        	out.println("<tr>"); 
        	out.println("<td>"); 
        	out.println(escapeHtml(methodData.getClassName()));
        	out.println("</td>"); 
        	out.println("<td>"); 
        	out.println(escapeHtml(methodData.getMethodName()));
        	out.println("</td>"); 
        	out.println("<td>");
        	out.println(methodData.getCount());
        	out.println("</td>"); 
        	out.println("<td>"); 
        	// This is the sum of nanoTime differences. For example, three calls of 1000 ns each
        	// show count 3 and time 3000.
        	out.println(methodData.getAccumulatedExecutionTime());
        	out.println("</td>"); 
        	out.println("</tr>"); 
        	
        	
        }
        if(runtimeMonitoringInfoExists) {
        	out.println("</table>"); 
        } else {
            out.println("None"); 
            out.println("<br>");
        }
        
        
        out.println("<h1>Thread Information</h1>"); 
        List<Thread> threadList = new ArrayList<Thread>();
        // Everything from here on calls the agent. A Throwable in any part skips the remaining
        // sections and is reported by the catch below.
        try {
            // Only threads still alive at the moment of the snapshot are passed to the agent; the
            // stack traces themselves are not used.
            Set<Entry<Thread, StackTraceElement[]>> allStackTraces = Thread.getAllStackTraces().entrySet();
            for(Entry<Thread, StackTraceElement[]> threadEntry : allStackTraces) {
                Thread thread = threadEntry.getKey();
                if(thread.isAlive()) {
                    threadList.add(thread);
                }
            }
            List<ThreadAttributes> threadAttributesList = jvmdInstrumentationAgent.getThreadInformation(threadList);
            
            
            if(threadAttributesList.size() == 0) {
                out.println("None");
                out.println("<br>"); 
            }
            
            for (ThreadAttributes threadAttributes : threadAttributesList) {
                RequestInformation requestInformation = threadAttributes.getCurrentRequestInformation();
                // The thread id, its escaped name, the id again and the agent's OS id for that
                // thread. A null OS id is printed as "null".
                out.println("<h2> " + threadAttributes.getThread().getId() + ": " + escapeHtml(threadAttributes.getThread().getName()) + " id=" + threadAttributes.getThread().getId() + " OS id=" + escapeHtml(jvmdInstrumentationAgent.getThreadOsIds().get(threadAttributes.getThread())) + "</h2>");
                if (requestInformation != null) {
                    found = false;
                    Map<String, Object> attributeMap = requestInformation.getAttributeMap();
                    for (Entry<String, Object> entry : attributeMap.entrySet()) {
                        found = true;
                        out.println(escapeHtml(entry.getKey()) + "=" + escapeHtml(entry.getValue()) + "<br>"); 
                    }
                    
                    if (!found) {
                        out.println("None");
                        out.println("<br>"); 
                    }
                    if (requestInformation.getCounters() != null) {
                        // Counter ids are printed as raw integers, except the count id, which gets
                        // a readable label.
                        for (Entry<Integer, Long> entry : requestInformation.getCounters().getCountersMap()
                                .entrySet()) {
                            // The count key holds the request count
                            if (TimesResourcesDiff.COUNT_KEY_ID.equals(entry.getKey())) {
                                out.println("Count =" + entry.getValue() + "<br>");
                            } else {
                                out.println(entry.getKey() + "=" + entry.getValue() + "<br>");
                            }
                        }
                        // The separator rule is drawn only when the request has counters.
                        out.println("<hr width=\"50%\" size=\"8\" align=\"center\">");
                    }
                    
                }
                else {
                    out.println("None");
                    out.println("<br>"); 
                }
            }

            // A null list prints "None", while an empty list prints nothing under the heading.
            List<RequestInformation> completedRequests = jvmdInstrumentationAgent
                    .getCompletedRequestsInformation();
            out.println("<h1> Completed Requests Information:</h1>");
            if (completedRequests != null) {
                for (RequestInformation completedRequest : completedRequests) {
                    // escapeHtml takes any object, so the thread value is escaped through its
                    // string form.
                    out.println("In thread: " + escapeHtml(completedRequest.getThread()) + "<br>");
                    for (Entry<String, Object> entry : completedRequest.getAttributeMap().entrySet()) {
                        out.println(escapeHtml(entry.getKey()) + "=" + escapeHtml(entry.getValue()) + "<br>");
                    }
                    if (completedRequest.getCounters() != null) {
                        for (Entry<Integer, Long> entry : completedRequest.getCounters().getCountersMap().entrySet()) {
                            if (TimesResourcesDiff.COUNT_KEY_ID.equals(entry.getKey())) {
                                out.println("Count =" + entry.getValue() + "<br>");
                            } else {
                                out.println(entry.getKey() + "=" + entry.getValue() + "<br>");
                            }
                        }
                    }
                    out.println("<hr width=\"50%\" size=\"8\" align=\"center\">");
                }
            } else {
                out.println("None");
                out.println("<br>"); 
            }
        
            out.println("<h1> Aggregated Request Information</h1>"); 
            out.println("<p>"); 
            out.println("<b>"); 
            // The value is divided by 1e9, so it is read as nanoseconds. For example, 2500000000
            // prints as "   2.500 seconds", because %8.3f pads to eight characters.
            out.println(String.format("Time since last reset: %8.3f seconds", jvmdInstrumentationAgent.getAggregatedData().getTimeSinceLastReset()/1e9f));
            out.println("</b>"); 
            out.println("</p>"); 
            
            // Reset here because the earlier sections may have left it set.
            found = false;
            for (Entry<String, TimesResourcesCounters> entry : jvmdInstrumentationAgent.getAggregatedData().getAggregatedDataMap()
                    .entrySet()) {
                found = true;
                out.println("<h3>" + escapeHtml(entry.getKey()) + "</h3>"); 
                // An entry with no counters prints only its heading, without a separator rule.
                if (entry.getValue() != null && entry.getValue().getCountersMap() != null) {
                    for (Entry<Integer, Long> countersEntry : entry.getValue().getCountersMap().entrySet()) {
                        out.println(countersEntry.getKey() + "=" + countersEntry.getValue() + "<br>"); 
                    }
                    out.println("<hr width=\"50%\" size=\"8\" align=\"center\">");
                }
            }
            if (!found) {
                out.println("None");
                out.println("<br>"); 
            }
            
            out.println("<h1>Internal Measurements</h1>"); 
            List<String> statLines = ActionStatisticsCollector.getStatistics();
            out.println("<p>"); 
            out.println("<b>"); 
            // The value is divided by 1000, so this reset time is read as milliseconds, unlike the
            // nanosecond figure above. For example, 1500 prints as 1.500 seconds.
            out.println(String.format("Time since last reset: %8.3f seconds", ActionStatisticsCollector.getTimeSinceLastReset()/1000f));
            out.println("</b>"); 
            out.println("</p>"); 
            for(String statLine : statLines) {
                // Each statistics line is written as given and followed by a line break.
                out.println(statLine);
                out.println("<br>"); 
            }
            out.println(Throttler.getInstance().getStatsLine());
            out.println("<br>"); 
            out.println("<br>"); 
        }
        catch (Throwable t) {
            out.println("<br><br> Execption caught:<br>");
            // The first copy is plain text, which a browser shows without line breaks.
            t.printStackTrace(out);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            String stackTrace = sw.toString();
            // The second copy is captured in a StringWriter, and each platform line separator is
            // replaced with a br tag so that every frame shows on its own line.
            out.println(stackTrace.replace(System.getProperty("line.separator"), "<br/>\n"));
        }
        
        // Reached after normal output or after the catch above. Closing the writer also ends the
        // response body.
        out.println("</body></html>");
        out.close();
    }

    /**
     * Escapes the five HTML-special characters; a null value becomes the text "null". For example,
     * a<b becomes a&lt;b.
     */
    private static String escapeHtml(Object value) {
        // String.valueOf first turns any object into its toString form, so non-string values such
        // as attribute objects are escaped too.
        String s = String.valueOf(value);
        // The capacity is only a starting size, since each escaped character grows to four to six
        // characters; for example, & becomes &amp;.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
