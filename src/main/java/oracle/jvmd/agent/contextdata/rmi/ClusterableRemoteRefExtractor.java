/*
 * Reads the JNDI name held by a WebLogic ClusterableRemoteRef's replicaHandler through reflective
 * member access. It reports that name as JndiName, with HasRMI as a marker, in the attribute map.
 */
package oracle.jvmd.agent.contextdata.rmi;

import java.util.Map;
import java.util.logging.Level;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.ContextDataInterface;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.ObjectExplorer;

public class ClusterableRemoteRefExtractor extends ContextDataObject implements ContextDataInterface {
   
    public static final String PROPERTY_JNDINAME_ID = "JndiName";
    public static final String PROPERTY_HASRMI_ID = "HasRMI";

    // jndiName member of weblogic.rmi.cluster.ReplicaHandler
    private String jndiName;
    
    private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("ClusterableRemoteRef Extractor");

    public ClusterableRemoteRefExtractor(Object object)
    {
        super(object);
    }


    /**
     * Runs at most once per object. Every failure is logged and swallowed, leaving jndiName null.
     */
    public void extractInfo()
    {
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
                AgentLogger.getInstance().finest("%s - extractInfo started. %s", getClass().getName(), objectExplorer.toString());
            }

            // Objects that fail the class-name check are left unread, so only the base attributes
            // are reported for them.
            if (objectExplorer.verifyCurrentClassName("weblogic.rmi.cluster.ClusterableRemoteRef"))
            {
                // Null when the member is missing or of the wrong type, and jndiName then stays
                // null.
                ObjectExplorer replicaHandlerExplorer = objectExplorer.getMemberObject("replicaHandler", "weblogic.rmi.cluster.ReplicaHandler");
                if (replicaHandlerExplorer != null)
                {
                    jndiName = replicaHandlerExplorer.getMemberString("jndiName");
                }
            }
        }
        catch (Throwable t)
        {
            logger.logException("Exception caught while extracting RMI information (ClusterableRemoteRef)", t);
        }
        finally
        {
            actionStatistics.actionEnded();
        }
    }


    public Map<String, Object> getAttributeMap()
    {
        Map<String, Object> attributeMap = initAttributeMap();

        // A null or empty name is left out of the map.
        if (jndiName != null && jndiName.length() > 0)
        {
            attributeMap.put(PROPERTY_JNDINAME_ID, jndiName);
        }

        // HasRMI is set whenever the map holds any entry, including entries added by
        // initAttributeMap, not only when a JNDI name was found.
        if (attributeMap.size() > 0)
        {
            attributeMap.put(PROPERTY_HASRMI_ID, "true");
        }

        return attributeMap;
    }
}
