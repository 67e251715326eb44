/*
 * Reads the SQL text, connection URL, user and socket endpoints out of a live JDBC driver
 * statement object by walking its private members through ObjectExplorer, then publishes them as a
 * string map. extractInfo picks a member path by the statement's runtime class name, finds the
 * connection and hands it to extractNetworkInfo, which descends through net, sAtts and an input
 * stream down to a java.net.Socket. Results sit in instance fields that getAttributeMap reads
 * later. setComplete stamps endTime and triggers extraction, and from then on the elapsed-time
 * attribute is frozen. The objectExplorer inherited from the superclass must be set before any of
 * these calls.
 */
package oracle.jvmd.agent.contextdata.jdbc;

import java.net.Socket;
import java.util.ArrayList;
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
 *         Implements ContextDataInterface and holds the arguments and SQL for the outermost (most generic) JDBC Statement.
 *         <p/>
 *         Needs: objectExplorer must already be setted.
 */
public class JdbcStatementExtractor extends ContextDataObject implements ContextDataInterface {


    /**
     * Keys of the map built by getAttributeMap; each is present only under the conditions checked
     * there, except DBSqlLastUpdate and DBSqlElapsedTime, which are always written.
     */
    public final static String
            PROPERTY_SQLSTATEMENT_ID = "SqlQuery",
            PROPERTY_JDBCCONNECTSTRING_ID = "DBUrl",
            PROPERTY_DBUSER_ID = "DBUser",
            PROPERTY_DBREMOTEHOST_ID = "DBRemoteHost",
            PROPERTY_DBREMOTEPORT_ID = "DBRemotePort",
            PROPERTY_DBCLIENTPORT_ID = "DBClientPort",
            PROPERTY_DBSQLLASTUPDATE_ID = "DBSqlLastUpdate",
            PROPERTY_DBTYPE_ID = "DBType",
            PROPERTY_DBSQLELAPSEDTIME_ID = "DBSqlElapsedTime",
            PROPERTY_HASDB_ID = "HasDB";

    /**
     * Runtime class names accepted by isHandled, filled once in the static block and matched by
     * exact name, so a subclass of one of these statement classes does not match.
     */
    private final static List<String> handledClasses = new ArrayList<String>();
    /**
     * Passed to extractNetworkInfo to pick the member path: this value adds a db_access hop
     * between the connection and its net member, while the other value reads net directly from the
     * connection.
     */
    private static final int JDBC_VERSION_9I = 1; // a 9i object
    private static final int JDBC_VERSION_10G = 2; // a 10g object

    /**
     * Written to dbType by both driver branches of extractInfo and reported under DBType.
     */
    public final static String DB_TYPE_ORACLE = "DEEPDIVE_ORACLE_DB";

    private String originalSql = null;
    private String dbUrl = null;
    private String dbUser = null;
    private String dbType = null;
    private String hostAddress = null;
    private String hostName = null;
    /**
     * Zero means no socket was reached; getAttributeMap omits both ports while they are not
     * positive.
     */
    private int port = 0;
    private int localPort = 0;

    /**
     * Set only by setComplete; while false, the elapsed time in the map keeps growing with the
     * current clock.
     */
    private boolean isComplete = false;
    /**
     * Taken at construction and only returned by getStartTime; the elapsed time in the map is
     * measured from the inherited callTime instead.
     */
    private long startTime = System.currentTimeMillis();
    private long endTime;

    /**
     * Static, so one statistics object times the extractInfo calls of every instance.
     */
    private static ActionStatistics actionStatistics;

    static {
        handledClasses.add("oracle.jdbc.driver.OraclePreparedStatement"); // jdbc 9i
        handledClasses.add("oracle.jdbc.driver.OracleStatement"); // jdbc 9i
        handledClasses.add("oracle.jdbc.driver.T4CPreparedStatement"); // jdbc 10g
        handledClasses.add("oracle.jdbc.driver.T4CCallableStatement"); // jdbc 10g
        handledClasses.add("oracle.jdbc.driver.T4CStatement"); // jdbc 10g
        // Runs once per class load, registering the statistics object under this label.
        actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("JDBC Statement Extractor");
    }

    public JdbcStatementExtractor(Object o) {
        super(o);
    }

    /**
     * Extract the information related to the JDBC statement arguments
     */
    @Override
    public void extractInfo() {

        // run this only once
        if (informationExtracted) return;
        // The flag is set before any work, so a failed or partial extraction is never retried, and
        // a later call from setComplete returns at once without refreshing the fields.
        informationExtracted = true;

        // start the elapsed time
        actionStatistics.actionStarted();

        // Any Throwable is logged and swallowed, leaving whatever fields were filled so far; the
        // finally block keeps actionEnded paired with actionStarted on every path.
        try {

            if (AgentLogger.getInstance().isLoggable(Level.FINEST))
                AgentLogger.getInstance().finest("%s - extractInfo started. %s", getClass().getName(), objectExplorer.toString());

            // The first branch covers the two older statement classes: the SQL is read straight
            // from the statement's sql_query member, and the connection comes from its connection
            // member.
            if (objectExplorer.verifyCurrentClassName("oracle.jdbc.driver.OraclePreparedStatement")
                    || objectExplorer.verifyCurrentClassName("oracle.jdbc.driver.OracleStatement")) {
                dbType = DB_TYPE_ORACLE;
                if (AgentLogger.getInstance().isLoggable(Level.FINEST))
                    logger.finest("JDBC Extractor: Oracle 9I driver detected");
                originalSql = objectExplorer.getMemberString("sql_query");
                ObjectExplorer connectionExplorer = objectExplorer.getMemberObject("connection", "oracle.jdbc.driver.OracleConnection");
                if (ObjectExplorer.isValid(connectionExplorer)) {
                    dbUrl = connectionExplorer.getMemberString("url");
                    dbUser = connectionExplorer.getMemberString("user");
                    // extract the network info
                    extractNetworkInfo(connectionExplorer, JDBC_VERSION_9I);
                }
            } else if (objectExplorer.verifyCurrentClassName("oracle.jdbc.driver.T4CPreparedStatement")
                    || objectExplorer.verifyCurrentClassName("oracle.jdbc.driver.T4CCallableStatement")
                    || objectExplorer.verifyCurrentClassName("oracle.jdbc.driver.T4CStatement")) {
                dbType = DB_TYPE_ORACLE;
                ObjectExplorer connectionExplorer = null;
                // For the prepared-statement class the connection member is tried first, with
                // t4Connection used as a fallback; callable and plain statements go straight to
                // t4Connection.
                if (objectExplorer.verifyClassName("oracle.jdbc.driver.T4CPreparedStatement")) {
                    // the statement may have a connection member, let's get it
                    connectionExplorer = objectExplorer.getMemberObject("connection", "oracle.jdbc.driver.PhysicalConnection");
                    // The fallback runs only when the first lookup returns null.
                    if (connectionExplorer == null) {
                        // fall back to the t4Connection member
                        connectionExplorer = objectExplorer.getMemberObject("t4Connection", "oracle.jdbc.driver.T4CConnection");
                    }
                } else {
                    connectionExplorer = objectExplorer.getMemberObject("t4Connection", "oracle.jdbc.driver.T4CConnection");
                }
                if (ObjectExplorer.isValid(connectionExplorer)) {
                    dbUrl = connectionExplorer.getMemberString("url");
                    dbUser = connectionExplorer.getMemberString("user");
                    // Depending on the driver build, the user name may be stored under user or
                    // under userName, so the second is read only when the first yields null.
                    if (dbUser == null) {
                        // try to get the database user name using the other property
                        dbUser = connectionExplorer.getMemberString("userName");
                    }
                    // extract the network info
                    extractNetworkInfo(connectionExplorer, JDBC_VERSION_10G);

                    // get the SQL
                    ObjectExplorer oracleStatementsExplorer = connectionExplorer.getMemberObject("statements", "oracle.jdbc.driver.OracleStatement");
                    // The SQL comes from the connection's statements member and then
                    // sqlObject.originalSql; each hop is checked with isValid, so a missing link
                    // leaves originalSql null.
                    if (ObjectExplorer.isValid(oracleStatementsExplorer)) {
                        ObjectExplorer sqlObjectExplorer = oracleStatementsExplorer.getMemberObject("sqlObject", "oracle.jdbc.driver.OracleSql");
                        if (ObjectExplorer.isValid(sqlObjectExplorer)) {
                            originalSql = sqlObjectExplorer.getMemberString("originalSql");
                        }
                    }
                }
            }
        } catch (Throwable th) {
            logger.logException("Exception caught while extracting JDBC information", th);
        } finally {
            actionStatistics.actionEnded();
        }

    }

    /**
     * Walks the chain connection (or db_access), net, sAtts, stream, Socket, and fills
     * hostAddress, hostName, port and localPort only when a Socket is reached; otherwise they keep
     * their defaults. Three stream shapes are handled: a plain socket stream, an SSL application
     * stream, and any other stream carrying an SSL socket, whose endpoint is taken from
     * sAtts.sockInput.
     */
    private void extractNetworkInfo(ObjectExplorer connectionExplorer, int jdbcVersion) {
        ObjectExplorer netExplorer;
        ObjectExplorer ce;
        ObjectExplorer sAttsExplorer;

        // the port is stored in the socket, under the stream,
        // under sAtts, under net

        if (jdbcVersion == JDBC_VERSION_9I) {
            // 9i has a level for the db access
            ce = connectionExplorer.getMemberObject("db_access", "oracle.jdbc.dbaccess.DBAccess");
        } else {
            // 10g is different and the network info is directly under the connection object
            ce = connectionExplorer;
        }

        // get the instance of Communication
        netExplorer = ce.getMemberObject("net", "oracle.net.ns.Communication");
        // The net member is looked up under two declared types; the second is tried only when the
        // first lookup is not valid.
        if (!ObjectExplorer.isValid(netExplorer)) {
            // fall back to NSProtocolStream
            netExplorer = ce.getMemberObject("net", "oracle.net.ns.NSProtocolStream");
        }
        if (ObjectExplorer.isValid(netExplorer)) {
            // get the instance of SessionAtts
            sAttsExplorer = netExplorer.getMemberObject("sAtts", "oracle.net.ns.SessionAtts");
            if (ObjectExplorer.isValid(sAttsExplorer)) {
                ObjectExplorer streamExplorer;
                // get the stream
                ObjectExplorer ntInputStreamExplorer = sAttsExplorer.getMemberObject("ntInputStream", "java.io.InputStream");

                // The metrics-enabled wrapper streams hide the real stream in realStream, so they
                // are unwrapped one level; any other stream, including an invalid explorer, is
                // passed on as is and filtered by the isValid check below.
                if (ObjectExplorer.isValid(ntInputStreamExplorer)
                        && (ntInputStreamExplorer.verifyClassName("oracle.net.nt.MetricsEnabledInputStream")
                        || ntInputStreamExplorer.verifyClassName("oracle.net.nt.MetricsEnabledSSLSocketInputStream"))) {
                    streamExplorer = ntInputStreamExplorer.getMemberObject("realStream", "java.io.InputStream");
                } else {
                    // otherwise use the stream as is
                    streamExplorer = ntInputStreamExplorer;
                }
                if (ObjectExplorer.isValid(streamExplorer)) {
                    //check what is the type of this
                    if (streamExplorer.verifyClassName("java.net.SocketInputStream")) {
                        ObjectExplorer socketExplorer = streamExplorer.getMemberObject("socket", "java.net.Socket");
                        if (ObjectExplorer.isValid(socketExplorer)) {
                            // first it does not use SSL.
                            final Socket socket = (Socket) socketExplorer.getObject();
                            // InetAddress.getHostName may perform a reverse name lookup, so this
                            // line can block on the network.
                            hostAddress = socket.getInetAddress().getHostAddress();
                            hostName = socket.getInetAddress().getHostName();
                            port = socket.getPort();
                            localPort = socket.getLocalPort();
                            if (AgentLogger.getInstance().isLoggable(Level.FINEST))
                                logger.finest("JDBC Extractor: Network info hostAddress=%s hostName=%s port=%d localPort=%d", hostAddress, hostName, port, localPort);
                        }
                    } else if (streamExplorer.verifyClassName("sun.security.ssl.AppInputStream")) {
                        // the sAtts uses SSL
                        final ObjectExplorer sslSocketExplorer = streamExplorer.getMemberObject("c", "sun.security.ssl.SSLSocketImpl");
                        // In the SSL application stream the c member is the SSL socket itself, and
                        // because it extends Socket the same getters give the remote and local
                        // endpoints.
                        if (ObjectExplorer.isValid(sslSocketExplorer)) {
                            final Socket socket = (Socket) sslSocketExplorer.getObject();

                            port = socket.getPort();
                            localPort = socket.getLocalPort();
                            hostAddress = socket.getInetAddress().getHostAddress();
                            hostName = socket.getInetAddress().getHostName();
                        }
                        if (AgentLogger.getInstance().isLoggable(Level.FINEST))
                            logger.finest("JDBC APP SSL Extractor: Network info hostAddress=%s hostName=%s port=%d localPort=%d", hostAddress, hostName, port, localPort);
                    } else { // SSL, check if this is the socket under sAtts
                        // we need to check first under the socket at streams-c level
                        ObjectExplorer sslSocketExplorer = streamExplorer.getMemberObject("c", "sun.security.ssl.SSLSocketImpl");
                        // For any other stream, an SSL socket in c only confirms the SSL case; the
                        // endpoint is then read from the plain socket behind sAtts.sockInput
                        // rather than from the SSL socket.
                        if (ObjectExplorer.isValid(sslSocketExplorer)) {
                            // get the real Java socket through sockInput
                            ObjectExplorer sockInputExplorer = sAttsExplorer.getMemberObject("sockInput", "java.io.InputStream");
                            // sockInput must be a SocketInputStream for its socket member to
                            // exist; any other type leaves the network fields untouched.
                            if (ObjectExplorer.isValid(sockInputExplorer) && sockInputExplorer.verifyClassName("java.net.SocketInputStream")) {
                                // we have the socket
                                ObjectExplorer socketExplorer = sockInputExplorer.getMemberObject("socket", "java.net.Socket");
                                if (ObjectExplorer.isValid(socketExplorer)) {
                                    // At least it will be a Socket object :)
                                    final Socket socket = (Socket) socketExplorer.getObject();
                                    hostAddress = socket.getInetAddress().getHostAddress();
                                    hostName = socket.getInetAddress().getHostName();
                                    port = socket.getPort();
                                    localPort = socket.getLocalPort();
                                    if (AgentLogger.getInstance().isLoggable(Level.FINEST))
                                        logger.finest("JDBC SSL Extractor: Network info hostAddress=%s hostName=%s port=%d localPort=%d", hostAddress, hostName, port, localPort);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Return the statement attributes as a map
     */
    @Override
    public Map<String, Object> getAttributeMap() {
        // Starts from the superclass's map; each string value is added only when non-null and
        // non-empty, and ports only when positive, so absent data produces no key rather than an
        // empty one.
        Map<String, Object> attributeMap = initAttributeMap();

        if (originalSql != null && originalSql.length() > 0)
            attributeMap.put(PROPERTY_SQLSTATEMENT_ID, originalSql);

        // db url
        if (dbUrl != null && dbUrl.length() > 0)
            attributeMap.put(PROPERTY_JDBCCONNECTSTRING_ID, dbUrl);

        if (dbUser != null && dbUser.length() > 0)
            attributeMap.put(PROPERTY_DBUSER_ID, dbUser);

        if (hostAddress != null && hostAddress.length() > 0)
            attributeMap.put(PROPERTY_DBREMOTEHOST_ID, hostAddress);

        // The int port widens to long for formatting, e.g. port 1521 becomes "1521".
        if (port > 0)
            attributeMap.put(PROPERTY_DBREMOTEPORT_ID, Long.toString(port));

        if (localPort > 0)
            attributeMap.put(PROPERTY_DBCLIENTPORT_ID, Long.toString(localPort));

        // Always written, even when extraction found nothing.
        attributeMap.put(PROPERTY_DBSQLLASTUPDATE_ID, Long.toString(callTime));

        if (dbType != null && dbType.length() > 0)
            attributeMap.put(PROPERTY_DBTYPE_ID, dbType);

        // HasDB only when something besides the last-update key was extracted.
        if (attributeMap.size() > 1) {
            // If initAttributeMap returns an empty map, a map holding only DBSqlLastUpdate has
            // size 1 and gets no HasDB, while one that also holds SqlQuery has size 2 and gets
            // HasDB "true".
            attributeMap.put(PROPERTY_HASDB_ID, "true");
        }

        // Elapsed time runs from callTime to endTime once complete, else to the moment this map is built.
        attributeMap.put(PROPERTY_DBSQLELAPSEDTIME_ID, Long.toString(((isComplete ? endTime : System.currentTimeMillis()) - callTime)));

        // The elapsed time is added after the HasDB check so it never counts toward that size
        // test; for example, callTime 1000 and endTime 1250 give DBSqlElapsedTime "250".
        return attributeMap;
    }

    /**
     * Marks this object as complete and extracts the information
     */
    public void setComplete() {
        // isComplete and endTime are set before extractInfo runs, so the time spent extracting is
        // not part of the reported elapsed time.
        isComplete = true;
        endTime = System.currentTimeMillis();
        extractInfo();
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Stays 0 until setComplete has been called.
     */
    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean isHandled() {
        // Checks the runtime class of the explored object, not a declared type, against the
        // handled names.
        return isHandled(objectExplorer.getObject().getClass());
    }

    public boolean isHandled(Class<?> c) {
        // An exact string match on the fully qualified name, searched linearly over the five
        // entries.
        return handledClasses.contains(c.getName());
    }
}
