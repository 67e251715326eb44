/*
 * Captures context for one servlet request. The constructor must run on the request thread: it
 * records that thread, the start time and a begin resource snapshot, and wraps the request and
 * response in reflective explorers. setComplete stamps the end time and, depending on the
 * configured trace and aggregate modes, takes an end snapshot, runs extractInfo once and passes
 * this object to ContextData. extractInfo reads user, session, server, URI and servlet path
 * reflectively, and takes ECID and RID from the thread's DMS extractor or from a generated ECID.
 * getAttributeMap turns the non-empty results into string properties.
 */
package oracle.jvmd.agent.contextdata.requestinfo;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.ContextDataInterface;
import oracle.jvmd.agent.contextdata.TimesResourcesDiff;
import oracle.jvmd.agent.contextdata.TimesResourcesThreadSnapshot;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextData;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.ObjectExplorer;
import oracle.jvmd.agent.contextdata.dms.DmsExtractor;
import oracle.jvmd.agent.instrumentation.Configuration;

public class RequestInfoExtractor extends ContextDataObject implements ContextDataInterface {

    /**
     * Response header that addDmsHeader sets to the generated ECID.
     */
    private static final String DMS_ECID_HEADER_NAME = "X-ORACLE-DMS-ECID";

    /**
     * The mode flags are read once, when the class loads. setComplete captures a request if any
     * enabled mode matches it.
     */
    private static final boolean trModeAll =
        Configuration.getInstance().getBoolean(
            "jvmd.instrumentationAgent.TR.mode.all");
    private static final boolean trModeThreshold =
        Configuration.getInstance().getBoolean(
            "jvmd.instrumentationAgent.TR.mode.threshold");
    private static final boolean trModeSampled =
        Configuration.getInstance().getBoolean(
            "jvmd.instrumentationAgent.TR.mode.sampled");

    /**
     * Limit in milliseconds, compared strictly against endTime - startTime. With a limit of 500, a
     * 500 ms request is skipped and a 501 ms request is captured.
     */
    private static final int trThreshold =
        Configuration.getInstance().getInt(
            "jvmd.instrumentationAgent.TR.threshold");

    /**
     * Aggregation does not depend on the three trace modes, so one request can be both captured
     * and aggregated.
     */
    private static final boolean trAggregate =
        Configuration.getInstance().getBoolean(
            "jvmd.instrumentationAgent.TR.aggregate");

    private static final boolean shouldAddDmsHeader =
        Configuration.getInstance().getBoolean(
            "jvmd.instrumentationAgent.add.dms.header");

    public static final String PROPERTY_REQUEST_NAME_ID = "RequestName";
    public static final String PROPERTY_REQUEST_TYPE_ID = "RequestType";
    public static final String PROPERTY_TIMESTAMP_ID = "Timestamp";
    public static final String PROPERTY_SERVER_NAME_ID = "ServerName";
    public static final String PROPERTY_USER_ID = "UserID";
    public static final String PROPERTY_SESSION_ID = "SessionID";
    public static final String PROPERTY_SERVLET_PATH_ID = "EntryPointID";
    public static final String PROPERTY_THREAD_OS_ID_ID = "ThreadOsID";
    public static final String PROPERTY_HASE2E_ID = "HasE2E";

    public static final String REQUEST_TYPE_SERVLET = "Servlet";

    private ObjectExplorer requestExplorer = null;
    private ObjectExplorer responseExplorer = null;

    private String remoteUser = null;
    private String sessionId = null;
    /**
     * Makes getSession run at most once per object, even if it yields no session. Both extractInfo
     * and generateECID call retrieveSessionId.
     */
    private boolean isSessionIdRetrieved = false;
    private String serverName = null;
    private String requestURI = null;
    private String servletPath = null;
    private TimesResourcesDiff requestCounters = null;

    private String ecid = null;
    private String rid = null;
    private String parentRid = null;

    /**
     * Looked up by the recorded thread. Stays null when ContextData has no entry for that thread,
     * and ThreadOsID is then left out.
     */
    private Long threadOsId = null;

    /**
     * Cached so that the ECID sent by addDmsHeader and the ECID reported by extractInfo are the
     * same value.
     */
    private String generatedEcid = null;

    private boolean isComplete = false;

    private TimesResourcesThreadSnapshot beginSnapshot = null;
    private TimesResourcesThreadSnapshot endSnapshot = null;

    private long startTime; // [ms]
    private long endTime; // [ms]

    /**
     * Lets extractInfo look up the OS id and DMS extractor of the request thread, even when a
     * later caller such as getRequestType runs on another thread.
     */
    private Thread thread;

    private static String initialUuidPrefix;
    static {
        // The random prefix is fixed once per class load. It keeps session-less generated ECIDs
        // distinct between JVMs that may reuse the same thread ids and nanoTime values.
        UUID uuid = UUID.randomUUID();
        initialUuidPrefix = "UUID" + uuid.toString() + "-";
    }

    private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("Request Info Extractor");


    /**
     * The start time and begin snapshot come from the calling thread, so a request's resource
     * counters are only meaningful if it is constructed on that request's thread.
     */
    public RequestInfoExtractor(Object servletObject, Object requestObject, Object responseObject)
    {
        super(servletObject);
        requestExplorer = new ObjectExplorer(requestObject);
        responseExplorer = new ObjectExplorer(responseObject);
        this.thread = Thread.currentThread();

        startTime = System.currentTimeMillis();
        beginSnapshot = TimesResourcesThreadSnapshot.getSnapshotForCurrentThread();
    }

    public void extractInfo()
    {
        // The flag is set before any work starts. If extraction fails part way, it is never
        // retried, and any fields already filled in stay as they are.
        if (informationExtracted)
        {
            return;
        }
        informationExtracted = true;

        actionStatistics.actionStarted();
        try
        {
            if (AgentLogger.getInstance().isLoggable(Level.FINEST))
            {
                AgentLogger.getInstance().finest(" %s - extractInfo started. %s", getClass().getName(), objectExplorer.toString());
            }

            threadOsId = ContextData.getInstance().getThreadOsIds().get(thread);

            remoteUser = requestExplorer.invokeMethodToString("getRemoteUser", null, null);
            retrieveSessionId();
            serverName = requestExplorer.invokeMethodToString("getServerName", null, null);

            requestURI = requestExplorer.invokeMethodToString("getRequestURI", null, null);
            servletPath = requestExplorer.invokeMethodToString("getServletPath", null, null);

            if (beginSnapshot != null && endSnapshot != null)
            {
                requestCounters = endSnapshot.subtract(beginSnapshot);
            }

            DmsExtractor dmsExtractor = ContextData.getInstance().getDmsExtractor(thread);
            // When DMS tracks this thread, ECID, RID and ParentRID come from its map. A non-String
            // value there throws ClassCastException, which the catch below logs.
            if (dmsExtractor != null)
            {
                Map<String, Object> attributesMap = dmsExtractor.getAttributeMap();
                this.ecid = (String)attributesMap.get("ECID");
                this.rid = (String)attributesMap.get("RID");
                this.parentRid = (String)attributesMap.get("ParentRID");
            }
            else
            {
                // No DMS extractor for this thread
                if (generatedEcid == null)
                {
                    // Reuses the ECID that addDmsHeader may already have sent. RID is fixed at "0"
                    // and parentRid stays null, so ParentRID is omitted from the map.
                    generatedEcid = generateECID();
                }
                ecid = generatedEcid;
                rid = "0";
            }

        }
        catch (Throwable t)
        {
            logger.logException("Exception while extracting request information", t);
        }
        finally
        {
            actionStatistics.actionEnded();
        }
    }

    /**
     * Does not call extractInfo itself, so before extraction it reports only the request type, the
     * timestamp and whatever initAttributeMap supplies. RequestType is always put, so the size
     * check below always passes and HasE2E is always "true".
     */
    public Map<String, Object> getAttributeMap()
    {
        Map<String, Object> attributeMap = initAttributeMap();

        if (requestURI != null && !requestURI.isEmpty())
        {
            attributeMap.put(PROPERTY_REQUEST_NAME_ID, requestURI);
        }
        attributeMap.put(PROPERTY_REQUEST_TYPE_ID, REQUEST_TYPE_SERVLET);
        // callTime comes from the base class, not from startTime.
        attributeMap.put(PROPERTY_TIMESTAMP_ID, Long.toString(callTime));

        if (serverName != null && !serverName.isEmpty())
        {
            attributeMap.put(PROPERTY_SERVER_NAME_ID, serverName);
        }
        if (remoteUser != null && !remoteUser.isEmpty())
        {
            attributeMap.put(PROPERTY_USER_ID, remoteUser);
        }
        if (sessionId != null && !sessionId.isEmpty())
        {
            attributeMap.put(PROPERTY_SESSION_ID, sessionId);
        }
        if (servletPath != null && !servletPath.isEmpty())
        {
            attributeMap.put(PROPERTY_SERVLET_PATH_ID, servletPath);
        }

        if (ecid != null && !ecid.isEmpty())
        {
            attributeMap.put("ECID", ecid);
        }
        if (rid != null && !rid.isEmpty())
        {
            attributeMap.put("RID", rid);
        }
        if (parentRid != null && !parentRid.isEmpty())
        {
            attributeMap.put("ParentRID", parentRid);
        }

        if (threadOsId != null)
        {
            attributeMap.put(PROPERTY_THREAD_OS_ID_ID, threadOsId.toString());
        }

        if (attributeMap.size() > 0)
        {
            attributeMap.put(PROPERTY_HASE2E_ID, "true");
        }

        return attributeMap;
    }

    public TimesResourcesThreadSnapshot getBeginSnapshot()
    {
        return beginSnapshot;
    }

    public TimesResourcesThreadSnapshot getEndSnapshot()
    {
        return endSnapshot;
    }

    /**
     * Recomputes the counters whenever both snapshots exist. Passing null leaves the earlier
     * counters in place.
     */
    public void setEndSnapshot(TimesResourcesThreadSnapshot endSnapshot)
    {
        this.endSnapshot = endSnapshot;
        if (endSnapshot != null && beginSnapshot != null)
        {
            requestCounters = endSnapshot.subtract(beginSnapshot);
        }
    }

    public TimesResourcesDiff getCounters()
    {
        return requestCounters;
    }

    public boolean isComplete()
    {
        return isComplete;
    }

    /**
     * Must run on the request thread, because the end snapshot is taken from the current thread.
     * Example: threshold mode with a 1000 ms limit, start 0 and end 1200 gives 1200 > 1000, so the
     * request is snapshotted, extracted and listed as completed.
     */
    public void setComplete()
    {
        this.isComplete = true;
        this.endTime = System.currentTimeMillis();

        // Store the end snapshot if needed.
        if (trModeAll ||
            (trModeSampled && isSampled()) ||
            (trModeThreshold && (endTime - startTime) > trThreshold))
        {
            setEndSnapshot(TimesResourcesThreadSnapshot.getSnapshotForCurrentThread());
            extractInfo();

            // Add this request to the completed list
            ContextData.getInstance().addCompletedObject(this);
            // requestURI may be null here if getRequestURI failed or returned nothing.
            ContextData.getInstance().getCompletedRequestsURI().add(requestURI);
        }

        if (trAggregate)
        {
            // Reuses the end snapshot when the trace branch already took one. The second
            // extractInfo call is a no-op in that case.
            if (getEndSnapshot() == null)
            {
                setEndSnapshot(TimesResourcesThreadSnapshot.getSnapshotForCurrentThread());
            }
            extractInfo();

            ContextData.getInstance().aggregateRequest(this);
        }
    }

    /**
     * Only acts when the header option is on and DMS is unavailable. The ECID generated here is
     * cached, and extractInfo later reports that same ECID when no DmsExtractor exists for the
     * thread.
     */
    public void addDmsHeader()
    {
        if (shouldAddDmsHeader)
        {
            if (!DmsExtractor.isDmsAvailable())
            {
                if (generatedEcid == null)
                {
                    generatedEcid = generateECID();
                }
                responseExplorer.invokeMethod("setHeader", new String[]{DMS_ECID_HEADER_NAME, generatedEcid}, null);
            }
        }
    }

    private String generateECID()
    {
        // With session id abc the result is "JVMD-abc-" followed by nanoTime. Without a session it
        // is "JVMD-UUID<random>-" plus the current thread id, a dash and nanoTime. The nanoTime
        // suffix separates repeated ECIDs within one session.
        StringBuilder ecid = new StringBuilder("JVMD-");
        retrieveSessionId();
        if (sessionId != null && !sessionId.isEmpty())
        {
            ecid.append(sessionId);
        }
        else
        {
            ecid.append(initialUuidPrefix);
            ecid.append(Thread.currentThread().getId());
        }
        ecid.append('-');
        ecid.append(System.nanoTime());

        return ecid.toString();
    }

    private void retrieveSessionId()
    {
        if (!isSessionIdRetrieved)
        {
            this.isSessionIdRetrieved = true;
            // Passing false means the servlet API returns an existing session only and never
            // creates one.
            ObjectExplorer sessionExplorer = requestExplorer.invokeMethod("getSession", new Object[]
                    {false}, new Class[]
                    {boolean.class});

            if (ObjectExplorer.isValid(sessionExplorer))
            {
                sessionId = sessionExplorer.invokeMethodToString("getId", null, null);
            }
        }
    }

    /**
     * Triggers extraction on first use and returns the request URI as the type.
     */
    public String getRequestType()
    {
        extractInfo();
        return requestURI;
    }

    public long getResponseTime() // [msec]
    {
        // Stays 0 until setComplete has stamped endTime.
        long responseTime = 0;
        if (endTime > 0)
        {
            responseTime = endTime - startTime;
        }
        return responseTime;
    }

    public ObjectExplorer getRequestExplorer()
    {
        return requestExplorer;
    }
}
