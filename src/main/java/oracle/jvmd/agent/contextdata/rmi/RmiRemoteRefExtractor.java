/*
 * Extracts the remote endpoint of a WebLogic RMI reference by walking private members
 * reflectively: endPoint to remoteChannel, then to port and to the InetSocketAddress, and from
 * there to its InetAddress. The address object is reached either directly through an addr field or
 * through a holder object. A static flag remembers once the holder layout has been seen.
 * extractInfoObsolete walks the same chain starting from a ResponseImpl. It shares the
 * informationExtracted flag with extractInfo, so only the first of the two to run has any effect.
 * getAttributeMap reports only the values that were found.
 */
package oracle.jvmd.agent.contextdata.rmi;

import java.net.InetAddress;
import java.util.Map;
import java.util.logging.Level;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.ContextDataInterface;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.ObjectExplorer;

public class RmiRemoteRefExtractor extends ContextDataObject implements ContextDataInterface {
       
    public static final String PROPERTY_RMIHOST_ID = "RMIHost";
    public static final String PROPERTY_RMIIP_ID = "RMIIp";
    public static final String PROPERTY_RMIPORT_ID = "RMIPort";
    public static final String PROPERTY_RMICALLID_ID = "RMICallId";

    private int rmiCallId = 0;
    private int rmiPort = 0;
    private String rmiIp = null;
    private String rmiHost = null;

    /**
     * Shared by every instance and thread. Once any extraction has found the address inside a
     * holder, all later ones skip the direct addr lookup.
     */
    private static boolean isRMIInfoInsideHolder = false;

    private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("RmiRemoteRef Extractor");

    public RmiRemoteRefExtractor(Object object)
    {
        super(object);
    }


    /**
     * Runs at most once per object. Exceptions are logged and swallowed, so fields filled in
     * before a failure are still reported.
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

            // Any other class leaves every field at its default, so only the base attributes
            // appear.
            if (objectExplorer.verifyClassName("weblogic.rmi.internal.BasicRemoteRef"))
            {
                ObjectExplorer rjvmExplorer = objectExplorer.getMemberObject("endPoint", "weblogic.rjvm.RJVMImpl");
                if (rjvmExplorer != null)
                {
                    ObjectExplorer remoteChannelExplorer = rjvmExplorer.getMemberObject("remoteChannel", "weblogic.protocol.ChannelImpl");
                    if (remoteChannelExplorer != null)
                    {
                        // Read before the address. A later failure in the chain still leaves the
                        // port reported.
                        rmiPort = remoteChannelExplorer.getMemberInt("port");
                        ObjectExplorer addressExplorer = remoteChannelExplorer.getMemberObject("address", "java.net.InetSocketAddress");
                        if (addressExplorer != null)
                        {
                            ObjectExplorer addrExplorer = null;
                            // In the first lookup, a null direct addr falls through to the holder
                            // path. If that succeeds, the flag goes true, and later lookups start
                            // at the holder.
                            if (!isRMIInfoInsideHolder)
                            {
                                addrExplorer = addressExplorer.getMemberObject("addr", "java.net.InetAddress");
                            }
                            if (addrExplorer == null)
                            {
                                // Null when the holder layout is not present either; rmiIp and
                                // rmiHost then stay null.
                                ObjectExplorer holderExplorer = addressExplorer.getMemberObject("holder", "java.net.InetSocketAddress$InetSocketAddressHolder");
                                if (holderExplorer != null)
                                {
                                    addrExplorer = holderExplorer.getMemberObject("addr", "java.net.InetAddress");
                                    if (!isRMIInfoInsideHolder)
                                    {
                                        isRMIInfoInsideHolder = true;
                                    }
                                }
                            }

                            if (addrExplorer != null)
                            {
                                // getHostName may perform a reverse name-service lookup, which can
                                // block on the calling thread.
                                InetAddress addr = (InetAddress) addrExplorer.getObject();
                                rmiIp = addr.getHostAddress();
                                rmiHost = addr.getHostName();
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            logger.logException("Exception caught while extracting RMI information (RjvmResponse)", t);
        }
        finally
        {
            actionStatistics.actionEnded();
        }
    }

    /**
     * Same walk as extractInfo, but it starts from ResponseImpl through its rjvm member and an spi
     * Channel. The holder flag is also shared with extractInfo.
     */
    public void extractInfoObsolete()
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

            if (objectExplorer.verifyClassName("weblogic.rjvm.ResponseImpl"))
            {
                // Null when the rjvm member is missing or of another type, which ends the walk
                // with every field unset.
                ObjectExplorer rjvmExplorer = objectExplorer.getMemberObject("rjvm", "weblogic.rjvm.RJVM");
                if (rjvmExplorer != null)
                {
                    ObjectExplorer remoteChannelExplorer = rjvmExplorer.getMemberObject("remoteChannel", "weblogic.rmi.spi.Channel");
                    if (remoteChannelExplorer != null)
                    {
                        // As in extractInfo, the port is kept even if the address part of the walk
                        // fails.
                        rmiPort = remoteChannelExplorer.getMemberInt("port");
                        ObjectExplorer addressExplorer = remoteChannelExplorer.getMemberObject("address", "java.net.InetSocketAddress");
                        if (addressExplorer != null)
                        {
                            ObjectExplorer addrExplorer = null;
                            if (!isRMIInfoInsideHolder)
                            {
                                addrExplorer = addressExplorer.getMemberObject("addr", "java.net.InetAddress");
                            }
                            if (addrExplorer == null)
                            {
                                ObjectExplorer holderExplorer = addressExplorer.getMemberObject("holder", "java.net.InetSocketAddress$InetSocketAddressHolder");
                                if (holderExplorer != null)
                                {
                                    addrExplorer = holderExplorer.getMemberObject("addr", "java.net.InetAddress");
                                    if (!isRMIInfoInsideHolder)
                                    {
                                        isRMIInfoInsideHolder = true;
                                    }
                                }
                            }

                            if (addrExplorer != null)
                            {
                                // Assumes the explorer wraps an InetAddress, since the type was
                                // requested above. A failed cast is caught and logged below.
                                InetAddress addr = (InetAddress) addrExplorer.getObject();
                                rmiIp = addr.getHostAddress();
                                rmiHost = addr.getHostName();
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Uses the same message as extractInfo, so the log does not show which of the two
            // walks failed.
            logger.logException("Exception caught while extracting RMI information (RjvmResponse)", t);
        }
        finally
        {
            actionStatistics.actionEnded();
        }
    }

    /**
     * Numeric fields are reported only when positive and strings only when non-empty. A port of 0
     * means no port was found and is omitted.
     */
    public Map<String, Object> getAttributeMap()
    {
        Map<String, Object> attributeMap = initAttributeMap();

        if (rmiCallId > 0)
        {
            attributeMap.put(PROPERTY_RMICALLID_ID, Integer.toString(rmiCallId));
        }
        if (rmiPort > 0)
        {
            attributeMap.put(PROPERTY_RMIPORT_ID, Integer.toString(rmiPort));
        }
        if (rmiIp != null && rmiIp.length() > 0)
        {
            attributeMap.put(PROPERTY_RMIIP_ID, rmiIp);
        }
        if (rmiHost != null && rmiHost.length() > 0)
        {
            attributeMap.put(PROPERTY_RMIHOST_ID, rmiHost);
        }

        // Like the other extractors, HasRMI marks any non-empty map, including entries that come
        // only from initAttributeMap.
        if (attributeMap.size() > 0)
        {
            attributeMap.put("HasRMI", "true");
        }

        return attributeMap;
    }
}
