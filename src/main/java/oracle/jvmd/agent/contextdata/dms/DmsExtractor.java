package oracle.jvmd.agent.contextdata.dms;

import java.util.Map;
import java.util.logging.Level;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.ContextDataInterface;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.ObjectExplorer;

/**
 * DmsExtractor extracts and holds End-to-End information from a DMS
 * execution context. The following information is extracted: ECID, RID and ParentRID.
 * Merging replaces the stored DMS execution context with the one held by
 * the merged extractor.
 */
public class DmsExtractor extends ContextDataObject implements ContextDataInterface {

  // DMS context manager class, or null when DMS is not available.
  public static Class<?> dmsContextManagerClass = null;

  // For internal use
  public static final String PROPERTY_ECID_ID = "ECID";
  public static final String PROPERTY_RID_ID = "RID";
  public static final String PROPERTY_PARENT_RID_ID = "ParentRID";

  private ObjectExplorer dmsExecutionContextExplorer = null;

  private String ecid = null;
  private String rid = null;
  private String parentRid = null;
  
  private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("DMS Extractor");

  static {
    try {
      // Looked up by name so the agent still loads without DMS on the classpath; a null class
      // means DMS extraction is unavailable.
      dmsContextManagerClass = Class.forName("oracle.dms.context.DMSContextManager");
    }
    catch (ClassNotFoundException e) {
      dmsContextManagerClass = null;
    }
  }

  public DmsExtractor(Object dmsExecutionContextObject) {
    // The base object wraps the DMS context manager class, while the execution context passed in
    // is explored separately below.
    super(dmsContextManagerClass);
    this.dmsExecutionContextExplorer = new ObjectExplorer(dmsExecutionContextObject);
  }

  /**
   * Extracts ECID, RID and ParentRID information. The parent RID is got from
   * the RID by removing the last chunk.
   */
  public void extractInfo() {
    
    if (AgentLogger.getInstance().isLoggable(Level.FINEST))
      AgentLogger.getInstance().finest("%s - extractInfo started. %s", this.getClass().getName(), objectExplorer.toString());

    // Extraction runs at most once per instance; the flag is set before the work, so a repeated
    // call returns without touching the statistics.
    if (!informationExtracted) {
      informationExtracted = true;
      actionStatistics.actionStarted();
  
      // When the execution context cannot be explored, ecid, rid and parentRid keep their earlier
      // values and only the statistics are recorded.
      if (ObjectExplorer.isValid(this.dmsExecutionContextExplorer)) {
        this.ecid = this.dmsExecutionContextExplorer.invokeMethodToString("getECID", null, null);
        this.rid = this.dmsExecutionContextExplorer.invokeMethodToString("getRIDasString", null, null);
        
        // Determine the parent RID by removing the last chunk (separated by ":")
        if (this.rid != null) {
          // Example: RID "0:1:3" gives parent "0:1"; a RID without a colon, such as "0", has no
          // parent.
          int ix = this.rid.lastIndexOf(":");
          if (ix != -1) {
            this.parentRid = this.rid.substring(0, ix);
          }
          else {
            this.parentRid = null;
          }
        }
        
        if (AgentLogger.getInstance().isLoggable(Level.FINEST))
          AgentLogger.getInstance().finest("Extracted dms information: ecid=%s rid=%s parentRid=%s", this.ecid, this.rid, this.parentRid);
  
      }
      actionStatistics.actionEnded();
    }
  }

  public Map<String, Object> getAttributeMap() {
    Map<String, Object> attributeMap = this.initAttributeMap();

    if (this.ecid != null) {
      attributeMap.put(DmsExtractor.PROPERTY_ECID_ID, this.ecid);
    }

    if (this.rid != null) {
      attributeMap.put(DmsExtractor.PROPERTY_RID_ID, this.rid);
    }

    if (this.parentRid != null) {
      attributeMap.put(DmsExtractor.PROPERTY_PARENT_RID_ID, this.parentRid);
    }
    
    attributeMap.put("Timestamp", Long.toString(this.callTime));
    
    // Add HasE2E property if at least one is defined besides the timestamp
    if (attributeMap.size() > 1) {
      attributeMap.put("HasE2E", "true");
    }

    return attributeMap;
  }

  /**
   * @return the DMS Execution Context object
   */
  public Object getDmsExecutionContextObject() {
    return this.dmsExecutionContextExplorer.getObject();
  }

  public void merge(ContextDataObject contextDataObject) {
    DmsExtractor dmsExtractor = (DmsExtractor) contextDataObject;
    // The cast throws ClassCastException if any other ContextDataObject type is passed in.
    this.dmsExecutionContextExplorer = new ObjectExplorer(dmsExtractor.getDmsExecutionContextObject());
  }

  public boolean unmerge() {
    //Nothing to do. The dms execution context will be replaced on next call.
    return true;
  }

  public static boolean isDmsAvailable() {
    // True only when the class lookup in the static initializer succeeded.
    return dmsContextManagerClass != null;
  }

}
