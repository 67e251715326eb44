/*
 * Pulls the ADF entity object name out of a wrapped object. extractInfo does its work at most once
 * per instance. If the explored object is a TransactionEvent or EntityImpl, it follows member mEbi
 * to an EntityDefImpl and reads its mObjName. getAttributeMap later publishes that name under the
 * VOName key and adds HasADF when anything is present.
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

public class AdfEoExtractor extends ContextDataObject implements ContextDataInterface {

    public static final String PROPERTY_VONAME_ID = "VOName";
    
    private String eoname = null;
   
    private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("ADF EO Extractor");
    
    public AdfEoExtractor(Object object) {
        super(object);
    }

    public Map<String, Object> getAttributeMap() {        
        Map<String, Object> attributeMap = initAttributeMap();
        if (eoname != null && eoname.length() > 0) {
            attributeMap.put(PROPERTY_VONAME_ID, eoname);
        }
        // HasADF is set whenever the map is non-empty, so entries from initAttributeMap alone also
        // trigger it, not just an extracted name.
        if (attributeMap.size() > 0) {
            attributeMap.put("HasADF", "true");
        }
        return attributeMap;
    }

    public void extractInfo() {
        if (informationExtracted)
            return;
        // The flag is raised before the work, so a call that throws is not retried on later calls.
        informationExtracted = true;        
        actionStatistics.actionStarted();
        try {
            if (AgentLogger.getInstance().isLoggable(Level.FINEST))
                AgentLogger.getInstance().finest("%s - extractInfo started. %s", getClass().getName(), objectExplorer.toString());
 
            if (ObjectExplorer.isValid(objectExplorer) && ( objectExplorer.verifyClassName("oracle.jbo.server.TransactionEvent") ||  objectExplorer.verifyClassName("oracle.jbo.server.EntityImpl") ) ){
                ObjectExplorer entityDefImplExplorer = objectExplorer.getMemberObject("mEbi", "oracle.jbo.server.EntityDefImpl");
                if (ObjectExplorer.isValid(entityDefImplExplorer)) {
                    eoname = entityDefImplExplorer.getMemberString("mObjName");
                }
            }     
        } catch (Throwable t) {
            // Errors are logged and swallowed; eoname then stays null and no VOName entry is
            // produced.
            logger.logException("Exception caught while extracting ADF EO  information", t);
        }
        finally{
            actionStatistics.actionEnded();
        }  
    }
}
