/*
 * Captures Groovy script text from the wrapped invocation object, once per instance, picking the
 * member to read by that object's exact class: "mExprStr" of an oracle.jbo.ExprEval becomes
 * GroovyScript, and "name" of a PogoMetaMethodSiteNoUnwrap call site becomes GroovyScriptLine.
 * getAttributeMap later reports only the non-empty values and tags the map with "HasADF".
 * Extraction time goes to a statistics object shared by all instances.
 */
package oracle.jvmd.agent.contextdata.groovy;

import java.util.Map;
import java.util.logging.Level;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.ObjectExplorer;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

/**
 * Groovy extractor class.
 * Extract the user input scripts from groovy invocations. Known abstract
 * syntax trees are: mExprStr (commons Expression language) and name.
 */
public class GroovyExtractor extends ContextDataObject implements ContextDataInfo {
  
  // For internal use
  public static final String PROPERTY_GROOVY_SCRIPT_ID = "GroovyScript";
  public static final String PROPERTY_GROOVY_SCRIPT_LINE_ID = "GroovyScriptLine";
  public static final String PROPERTY_GROOVY_SCRIPT_LINE_INDEX_ID = "GroovyScriptLineIndex";
  
  private String groovyScript = null;
  private String groovyScriptLine = null;
  private String groovyScriptLineIndex = null;
  
  private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("Groovy Extractor");

  public GroovyExtractor(Object object) {
    super(object);
  }
  
  public Map<String, Object> getAttributeMap() {
    Map<String, Object> attributeMap = this.initAttributeMap();

    if (groovyScript != null && groovyScript.length() > 0) {
      attributeMap.put(GroovyExtractor.PROPERTY_GROOVY_SCRIPT_ID, groovyScript);
    }
    
    if (groovyScriptLine != null && groovyScriptLine.length() > 0) {
      attributeMap.put(GroovyExtractor.PROPERTY_GROOVY_SCRIPT_LINE_ID, groovyScriptLine);
    }
    
    if (groovyScriptLineIndex != null && groovyScriptLineIndex.length() > 0) {
      attributeMap.put(GroovyExtractor.PROPERTY_GROOVY_SCRIPT_LINE_INDEX_ID, groovyScriptLineIndex);
    }

    // Add HasADF property if at least one is defined
    if (attributeMap.size() > 0) {
      // Marks the map as ADF data whenever anything is in it, including any entries placed there
      // by initAttributeMap before the script fields were added.
      attributeMap.put("HasADF", "true");
    }
    
    return attributeMap;
  }

  @Override
  public void extractInfo() {
    
    // Guards against repeated extraction; the flag is set before the work starts, so even a failed
    // attempt is not retried.
    if (informationExtracted) return;

    informationExtracted = true;
    actionStatistics.actionStarted();
    
    try {
      if (AgentLogger.getInstance().isLoggable(Level.FINEST))
        AgentLogger.getInstance().finest("%s - extractInfo started. %s", this.getClass().getName(), objectExplorer.toString());
      
      // In case of Groovy, there are several different object orientations (abstract syntax trees):
      // - oracle.jbo.ExprEval (commons Expression language) => use mExprStr
      // - PogoMetaMethodSiteNoUnwrap => use name
      if (ObjectExplorer.isValid(objectExplorer) && objectExplorer.verifyClassName("oracle.jbo.ExprEval")) {
        // The two branches are exclusive: for one wrapped object at most one of groovyScript and
        // groovyScriptLine gets set, and any other class leaves both null.
        this.groovyScript = this.objectExplorer.getMemberString("mExprStr");
      }
      else if (ObjectExplorer.isValid(objectExplorer) && objectExplorer.verifyClassName("org.codehaus.groovy.runtime.callsite.PogoMetaMethodSite$PogoMetaMethodSiteNoUnwrap")) {
        this.groovyScriptLine = this.objectExplorer.getMemberString("name");
      }
    }
    catch (Throwable t) {
      // Failures while reading members are logged here rather than thrown to the caller of
      // extractInfo.
      logger.logException("Exception caught while extracting Groovy information", t);
    }
    finally {
      // Pairs with actionStarted above, whether or not extraction succeeded.
      actionStatistics.actionEnded();
    }
  }
}
