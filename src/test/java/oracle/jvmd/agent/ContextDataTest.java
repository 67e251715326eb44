package oracle.jvmd.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.jvmd.agent.contextdata.common.ObjectExplorer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each context-data action on the woven framework call of one /app request, seen through the
 * thread's attributes that the debug flag prints as each object is handled.
 */
public class ContextDataTest {
  /**
   * Shared by every test and closed once after all of them, so output from earlier tests stays in
   * what later tests search.
   */
  private static AgentRun.Target server;

  @BeforeClass
  public static void startServer() throws Exception {
    // false keeps jvmd-dms.jar off the server's class path. The -D option is appended to the
    // server JVM's options.
    server = AgentRun.startServer(AgentRun.agentDir("jvmd.instrumentationAgent.debug.extractInfo=true", ""), false,
        "-Dweblogic.home=" + System.getProperty("java.io.tmpdir"));
  }

  @AfterClass
  public static void stopServer() {
    server.close();
  }

  /** Runs /app with one parameter, checks its answer, and returns the server output the request added. */
  private static String request(String parameter, String value, String answer) throws Exception {
    // Marks the current output length, so the returned substring holds only what was printed from
    // this request onward.
    int from = server.output().length();
    // The value is URL-encoded because the SQL, EL and Groovy cases pass spaces, quotes, dollar
    // signs and braces.
    String body = AgentRun.get(server, "/app?" + parameter + "=" + URLEncoder.encode(value, "UTF-8")).get("body");
    // The servlet answers "app ok" plus one line echoing the parameter name and its result. For
    // example, el with ${20+22} expects "app ok\nel 42\n".
    assertEquals("app ok\n" + parameter + " " + answer + "\n", body);
    return server.output().substring(from);
  }

  private static void await(String text) throws InterruptedException {
    // Searches from position 0, the whole output, because an attribute line may be printed before
    // the wait starts.
    server.await(text, 0);
  }

  @Test
  public void jdbcStatementsOfBothDriverGenerations() throws Exception {
    // Two distinct statements, each with its own SqlQuery line. The connection attributes are
    // awaited only after both.
    request("sql", "select 'first' from dual", "false");
    await("SqlQuery=select 'first' from dual\n");
    request("sql", "select 'second' from dual", "false");
    await("SqlQuery=select 'second' from dual\n");
    for (String attribute : new String[] {"DBUrl=jdbc:oracle:thin:@//localhost:1521/app\n", "DBUser=app\n",
        "DBType=DEEPDIVE_ORACLE_DB\n", "HasDB=true\n"}) {
      await(attribute);
    }
    // The stand-in connection has no network layer: its null net ends the walk quietly.
    assertEquals(0, AgentRun.count(server.output(), "SEVERE"));
    // sql9i drives the other driver generation named by the test, and its query is reported in the
    // same form.
    request("sql9i", "select 'nine' from dual", "false");
    await("SqlQuery=select 'nine' from dual\n");
  }

  @Test
  public void urlClientConnectAndExecute() throws Exception {
    request("url", "/app?asked=remote", "app ok");
    String url = "HTTPRequestURL=http://localhost:" + server.port + "/app?asked=remote\n";
    // The URL line must appear exactly twice, one for each of the connect and execute calls named
    // by the test.
    server.awaitCount(url, 0, 2);
    await("HTTPRequestHost=localhost\n");
    await("HTTPRequestPort=" + server.port + "\n");
    await("HTTPRequestProperties={}\n");
  }

  @Test
  public void fileReadsOfEachReaderKind() throws Exception {
    File file = File.createTempFile("context", ".txt");
    Files.write(file.toPath(), "x".getBytes(StandardCharsets.UTF_8));
    // Taken before the request, so the count below covers only the reads done for this file.
    int from = server.output().length();
    // The file holds 'x', which is byte 120, so each of the three reader kinds returns 120.
    request("file", file.getPath(), "120 120 120");
    // toRealPath resolves links in the temp path to match the name the action prints. Exactly
    // three lines are expected, one per reader kind.
    server.awaitCount("IOFileName=" + file.toPath().toRealPath() + "\n", from, 3);
  }

  @Test
  public void elExpression() throws Exception {
    request("el", "${20+22}", "42");
    await("ELExpression=${20+22}\n");
  }

  @Test
  public void groovyExpressionAndItsCallSite() throws Exception {
    // The script adds a method through the metaclass, so twice is called dynamically and its call
    // site is what GroovyScriptLine reports.
    String script = "class Doubler {}; Doubler.metaClass.twice = { long x -> x * 2 }; new Doubler().twice(21)";
    request("groovy", script, "42");
    await("GroovyScript=" + script + "\n");
    await("GroovyScriptLine=twice\n");
  }

  @Test
  public void adfViewObjectAndItsAttributeDefinition() throws Exception {
    request("vo", "OrdersVO", "1 OrdersVO.Id");
    // Two VOName lines are expected: one for the view object and one for its attribute definition.
    server.awaitCount("VOName=OrdersVO\n", 0, 2);
  }

  /** Printed once for the transaction event and once for the entity inside it. */
  @Test
  public void adfEntityObjectThroughItsTransactionEventAndItself() throws Exception {
    request("eo", "OrderEO", "1");
    server.awaitCount("VOName=OrderEO\n", 0, 2);
  }

  @Test
  public void rmiRemoteRef() throws Exception {
    // The server's own host and port serve as the remote endpoint. The ref reports them together
    // with the resolved IP.
    request("rmi", "localhost:" + server.port, "true");
    await("RMIPort=" + server.port + "\n");
    await("RMIHost=localhost\n");
    await("RMIIp=127.0.0.1\n");
  }

  @Test
  public void rmiClusterableRemoteRef() throws Exception {
    // The JNDI name is looked up through the clusterable ref, and the lookup name is reported as
    // JndiName.
    request("jndi", "ejb/OrderCart", "true");
    await("JndiName=ejb/OrderCart\n");
  }

  @Test
  public void weblogicExecuteThreadWithItsThreadPoolAttributes() throws Exception {
    request("wls", "OrdersApp", "[ACTIVE] ExecuteThread for 'default'");
    for (String attribute : new String[] {"applicationName=OrdersApp\n", "moduleName=app\n", "wmName=default\n",
        "isStuckThread=0\n", "isHogger=0\n", "partitionName=DOMAIN\n"}) {
      await(attribute);
    }
  }

  /**
   * The fields are declared as Integer, Long and Boolean rather than primitives, which is the case
   * the getters must handle.
   */
  static class BoxedMembers {
    Integer port = 7001;
    Long tid = 42L;
    Boolean stuckThread = true;
  }

  @Test
  public void membersDeclaredWithBoxedTypesAreRead() {
    ObjectExplorer explorer = new ObjectExplorer(new BoxedMembers());
    assertEquals(Integer.valueOf(7001), explorer.getMemberInt("port"));
    assertEquals(Long.valueOf(42), explorer.getMemberLong("tid"));
    assertEquals(Boolean.TRUE, explorer.getMemberBoolean("stuckThread"));
  }
}
