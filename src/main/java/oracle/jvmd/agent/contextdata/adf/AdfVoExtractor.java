/*
 * Pulls an ADF view object name out of a wrapped object, once per instance. A ViewObjectImpl
 * yields the name through member mViewDef, a ViewDefImpl. A ViewAttributeDefImpl yields it through
 * member mDef, a RowDef. In both cases the value is that member's mObjName. getAttributeMap
 * publishes it under VOName and flags HasADF when the map is non-empty.
 */
package oracle.jvmd.agent.contextdata.adf;

import java.util.Map;
import java.util.logging.Level;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.ContextDataInterface;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.ObjectExplorer;

public class AdfVoExtractor extends ContextDataObject implements ContextDataInterface {

    public static final String PROPERTY_VONAME_ID = "VOName";
    /**
     * getAttributeMap writes the same text as a literal rather than through this constant, so the
     * two must stay equal.
     */
    public static final String PROPERTY_HASADF_ID = "HasADF";
    
    private String voname = null;
   
    private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("ADF VO Extractor");
    
    public AdfVoExtractor(Object object) {
        super(object);
    }

    public Map<String, Object> getAttributeMap() {        
        Map<String, Object> attributeMap = initAttributeMap();
        // A null or empty name adds nothing, so an object of neither class leaves the map as
        // initAttributeMap built it.
        if (voname != null && voname.length() > 0) {
            attributeMap.put(PROPERTY_VONAME_ID, voname);
        }
        if (attributeMap.size() > 0) {
            attributeMap.put("HasADF", "true");
        }
        return attributeMap;
    }

    public void extractInfo() {
        if (informationExtracted)
            return;
        // Setting the flag first means a second call, even after a failure, returns at once
        // without repeating the reflection.
        informationExtracted = true;        
        actionStatistics.actionStarted();
        try {
            if (AgentLogger.getInstance().isLoggable(Level.FINEST))
                AgentLogger.getInstance().finest("%s - extractInfo started. %s", getClass().getName(), objectExplorer.toString());
 
            if (ObjectExplorer.isValid(objectExplorer) && objectExplorer.verifyClassName("oracle.jbo.server.ViewObjectImpl") ){
                ObjectExplorer viewDefImplExplorer = objectExplorer.getMemberObject("mViewDef","oracle.jbo.server.ViewDefImpl");
                if (ObjectExplorer.isValid(viewDefImplExplorer)) {
                    voname = viewDefImplExplorer.getMemberString("mObjName");
                }
            }  else if (ObjectExplorer.isValid(objectExplorer) && objectExplorer.verifyClassName("oracle.jbo.server.ViewAttributeDefImpl") ) {
                 
                ObjectExplorer rowDefExplorer = objectExplorer.getMemberObject("mDef","oracle.jbo.server.RowDef");
                if (ObjectExplorer.isValid(rowDefExplorer)) {
                    voname = rowDefExplorer.getMemberString("mObjName");
                }
                
                
            }
              
        } catch (Throwable t) {
            // Any Throwable, including one from logging, is logged and swallowed, leaving voname
            // unset; finally still pairs actionEnded with actionStarted.
            logger.logException("Exception caught while extracting ADF VO information", t);
        }
        finally{
            actionStatistics.actionEnded();
        }
      
    }
}
