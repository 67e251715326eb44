/*
 * Part of the application-server stand-in (see README, "Stand-ins"): the monitored application.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.StandardELContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jbo.ExprEval;
import oracle.jbo.server.EntityDefImpl;
import oracle.jbo.server.EntityImpl;
import oracle.jbo.server.TransactionEvent;
import oracle.jbo.server.ViewAttributeDefImpl;
import oracle.jbo.server.ViewDefImpl;
import oracle.jbo.server.ViewObjectImpl;
import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.T4CConnection;
import weblogic.protocol.ChannelImpl;
import weblogic.rjvm.RJVMImpl;
import weblogic.rmi.cluster.ClusterableRemoteRef;
import weblogic.rmi.cluster.ReplicaHandler;
import weblogic.rmi.internal.BasicRemoteRef;
import weblogic.work.SelfTuningWorkManagerImpl;

/**
 * Answers a short text. Parameters: sleep (milliseconds the request lasts), session (any value:
 * the request gets a session), and one per framework call, its value the input: sql and sql9i
 * (a JDBC statement), url (a path on this server, fetched), file (a file read three ways), el (an
 * EL expression), groovy (a Groovy script), vo and eo (ADF view and entity object names), rmi
 * (host:port of a remote JVM), jndi (a clustered object's JNDI name) and wls (an application name
 * whose work runs on an execute thread).
 */
public class AppServlet extends HttpServlet {
  static final String DB_URL = "jdbc:oracle:thin:@//localhost:1521/app";
  static final String DB_USER = "app";

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    StringBuilder answer = new StringBuilder("app ok\n");
    if (request.getParameter("session") != null) {
      answer.append("session ").append(request.getSession(true).getId()).append('\n');
    }
    String value;
    if ((value = request.getParameter("sql")) != null) {
      answer.append("sql ").append(new T4CConnection(DB_URL, DB_USER).prepareStatement(value).execute()).append('\n');
    }
    if ((value = request.getParameter("sql9i")) != null) {
      answer.append("sql9i ").append(new OracleConnection(DB_URL, DB_USER).prepareStatement(value).execute()).append('\n');
    }
    if ((value = request.getParameter("url")) != null) {
      HttpURLConnection connection = (HttpURLConnection) new URL("http", "localhost", request.getLocalPort(), value).openConnection();
      connection.connect();
      try (InputStream in = connection.getInputStream()) {
        answer.append("url ").append(new String(in.readAllBytes(), "UTF-8").trim()).append('\n');
      }
    }
    if ((value = request.getParameter("file")) != null) {
      try (FileReader reader = new FileReader(value);
          RandomAccessFile file = new RandomAccessFile(value, "r");
          BufferedInputStream in = new BufferedInputStream(new FileInputStream(value))) {
        answer.append("file ").append(reader.read()).append(' ').append(file.read()).append(' ').append(in.read()).append('\n');
      }
    }
    if ((value = request.getParameter("el")) != null) {
      ExpressionFactory factory = ExpressionFactory.newInstance();
      ELContext context = new StandardELContext(factory);
      answer.append("el ").append(factory.createValueExpression(context, value, Object.class).getValue(context)).append('\n');
    }
    if ((value = request.getParameter("groovy")) != null) {
      answer.append("groovy ").append(new ExprEval(value).evaluate()).append('\n');
    }
    if ((value = request.getParameter("vo")) != null) {
      ViewDefImpl definition = new ViewDefImpl(value);
      answer.append("vo ").append(new ViewObjectImpl(definition).executeQuery()).append(' ')
          .append(new ViewAttributeDefImpl(definition, "Id").getName()).append('\n');
    }
    if ((value = request.getParameter("eo")) != null) {
      EntityDefImpl definition = new EntityDefImpl(value);
      answer.append("eo ").append(new TransactionEvent(definition).post(new EntityImpl(definition))).append('\n');
    }
    if ((value = request.getParameter("rmi")) != null) {
      int colon = value.lastIndexOf(':');
      BasicRemoteRef ref = new BasicRemoteRef(new RJVMImpl(new ChannelImpl(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)))));
      answer.append("rmi ").append(ref.invoke("ping")).append('\n');
    }
    if ((value = request.getParameter("jndi")) != null) {
      BasicRemoteRef replica = new BasicRemoteRef(new RJVMImpl(new ChannelImpl("localhost", request.getLocalPort())));
      answer.append("jndi ").append(new ClusterableRemoteRef(new ReplicaHandler(value, Collections.singletonList(replica))).invoke("ping")).append('\n');
    }
    if ((value = request.getParameter("wls")) != null) {
      String[] ran = new String[1];
      try {
        new SelfTuningWorkManagerImpl(value, "app", "default", "DOMAIN").schedule(() -> ran[0] = Thread.currentThread().getName()).join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      answer.append("wls ").append(ran[0]).append('\n');
    }
    String sleep = request.getParameter("sleep");
    if (sleep != null) {
      try {
        Thread.sleep(Long.parseLong(sleep));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    response.setContentType("text/plain");
    response.getWriter().print(answer);
  }
}
