/*
 * Reads the wrapped object's "expr" member once, on the first extractInfo call, and reports it
 * through getAttributeMap as "ELExpression", tagged with "HasADF"; each extraction is timed by a
 * statistics object shared across all instances.
 */
package oracle.jvmd.agent.contextdata.el;

import java.util.Map;
import java.util.logging.Level;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.ContextDataInterface;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;

public class ElExtractor extends ContextDataObject implements ContextDataInterface {
  
  // For internal use
  public static final String PROPERTY_ELEXPRESSION_ID = "ELExpression";
  
  private String elExpression = null;
  
  private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("EL Extractor");

  public ElExtractor(Object object) {
    super(object);
  }
  
  public Map<String, Object> getAttributeMap() {
    Map<String, Object> attributeMap = this.initAttributeMap();

    // An empty expression counts as absent, so it neither appears in the map nor, by itself,
    // triggers HasADF.
    if (elExpression != null && elExpression.length() > 0) {
      attributeMap.put(ElExtractor.PROPERTY_ELEXPRESSION_ID, elExpression);
    }

    // Add HasADF property if at least one is defined
    if (attributeMap.size() > 0) {
      attributeMap.put("HasADF", "true");
    }
    
    return attributeMap;
  }

  @Override
  public void extractInfo() {
    
    // Later calls return here without touching the shared statistics, so each instance is timed
    // once.
    if (informationExtracted) return;

    informationExtracted = true;
    actionStatistics.actionStarted();
    
    try {
      if (AgentLogger.getInstance().isLoggable(Level.FINEST))
        AgentLogger.getInstance().finest("%s - extractInfo started. %s", this.getClass().getName(), objectExplorer.toString());
      this.elExpression = this.objectExplorer.getMemberString("expr"); 
    }
    catch (Throwable t) {
      // Any Throwable is logged and swallowed, leaving elExpression null; the finally block still
      // closes the timing started above.
      logger.logException("Exception caught while extracting EL expression information", t);
    }
    finally {
      actionStatistics.actionEnded();
    }
  }
}
