/*
 * Reads the target URLConnection's request properties at construction, and its URL, host and port
 * in extractInfo. getAttributeMap then reports whichever of these values were found as strings.
 * extractInfo must run before getAttributeMap for the URL, host and port to appear. The request
 * properties are available as soon as the object is constructed. Every instance records its
 * extraction timing in one shared statistics object.
 */
package oracle.jvmd.agent.contextdata.urlclient;

import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.ContextDataInterface;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.ObjectExplorer;

/**
 * <code>UrlClientExtractor</code> extracts context attributes from HttpClient
 * objects (classes inheriting from URLConnection).
 */
public class UrlClientExtractor extends ContextDataObject implements ContextDataInterface {
  /** URL attribute name */
  static public final String PROPERTY_URL_ID = "HTTPRequestURL";
  /** Host attribute name */
  static public final String PROPERTY_HOST_ID = "HTTPRequestHost";
  /** Port attribute name */
  static public final String PROPERTY_PORT_ID = "HTTPRequestPort";
  /** Request Properties attribute name */
  static public final String PROPERTY_REQUEST_PROPERTIES_ID = "HTTPRequestProperties";
  /** HasHTTPRequest attribute name */
  static public final String PROPERTY_HAS_HTTP_REQUEST_ID = "HasHTTPRequest";
  
  /** URL */
  private URL url = null;
  /** host */
  private String host = null;
  /** port */
  private Integer port = null;
  /** request properties */
  private Map<String,List<String>> requestProperties = null;
  
  /** Action statistics object */  
  private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("HttpClient Extractor");

  /**
   * Constructor
   * 
   * @param targetObject the target object 
   */
  public UrlClientExtractor(Object targetObject) {
    super(targetObject);
    URLConnection urlConnection = null;
    if (targetObject != null) {
      try
      {
        // A target that is not a URLConnection throws ClassCastException here; it is caught and
        // logged, urlConnection stays null, and no request properties are read.
        urlConnection = (URLConnection) targetObject;
      }
      catch (Exception e)
      {
        AgentLogger.getInstance().warning("Object is not URLConnection:%s", 
                                          targetObject.getClass().getName());
      }
    
      if (urlConnection != null) {
        try
        {
          // This is read at construction because URLConnection refuses the call with
          // IllegalStateException once it is connected; in that case requestProperties stays null
          // and the attribute is left out.
          this.requestProperties = urlConnection.getRequestProperties();
        }
        catch (IllegalStateException e)
        {
          // the request properties cannot be accessed
        }
      }
    }
    
    return;
  }
  
  /**
   * Is about to access remote server
   * 
   * @return true if connection attempt to remote server is not initiated
   */
  public boolean isAboutToAccessRemoteServer() {
    // The target's member named inputStream is looked up through the explorer; a missing member
    // and a null value both count as "no stream opened yet", so the method returns true.
    ObjectExplorer objectExplorerUrlInputStream = this.objectExplorer.getMemberObject("inputStream");
    
    // no input stream has been opened yet
    boolean isAboutToAccessRemoteServer = (objectExplorerUrlInputStream == null || objectExplorerUrlInputStream.isNullObject());
    
    return isAboutToAccessRemoteServer;
  }
  
  @Override
  public Map<String, Object> getAttributeMap() {
    Map<String, Object> attributeMap = initAttributeMap();
    
    if(this.url != null) {
      attributeMap.put(PROPERTY_URL_ID, this.url.toString());
    }
    
    // An empty host string is treated like a missing host and is left out.
    if(this.host != null && this.host.isEmpty() == false) {
      attributeMap.put(PROPERTY_HOST_ID, this.host);
    }

    if(this.port != null) {
      // The port comes from URL.getPort, so a URL with no explicit port gives -1, which is stored
      // as the string "-1".
      attributeMap.put(PROPERTY_PORT_ID, this.port.toString());
    }

    if(this.requestProperties != null) {
      attributeMap.put(PROPERTY_REQUEST_PROPERTIES_ID, this.requestProperties.toString());
    }

    // The flag is added whenever the map holds any entry at this point, including any entry placed
    // there by initAttributeMap.
    if(attributeMap.size() > 0) {
      attributeMap.put(PROPERTY_HAS_HTTP_REQUEST_ID, "true");
    }
    
    return attributeMap;
  }

  @Override
  public void extractInfo() {
    if(this.informationExtracted) {
      return;
    }
    
    // The flag is set before extraction starts, so a failed extraction is not retried on a later
    // call.
    this.informationExtracted = true;
    
    actionStatistics.actionStarted();
    
    try {
      if(AgentLogger.getInstance().isLoggable(Level.FINEST)) {
        AgentLogger.getInstance().finest(
           "%s - extractInfo started. %s", this.getClass().getName(), objectExplorer.toString());
      }
        
      // 
      // Retrieve URL/host/port information
      // 
      URLConnection connection = (URLConnection) objectExplorer.getObject();
      
      // The cast above throws for a target that is not a URLConnection; the catch below logs that
      // case and leaves url, host and port null.
      if(connection != null) {
        this.url = connection.getURL();
          
        if(this.url != null) {
          this.host = this.url.getHost();
          this.port = this.url.getPort();
        }
      }
    }
    catch(Throwable t) {
      logger.logException("Exception caught while extracting HttpClient information ", t);
      return;
    }
    finally{
      // This runs on the exception path as well, so each actionStarted is paired with an
      // actionEnded.
      actionStatistics.actionEnded();
    }
    
    return;
  }
}
