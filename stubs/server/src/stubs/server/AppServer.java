/*
 * Stand-in for the application server the agent was made for (see README, "Stand-ins"): embedded
 * Apache Tomcat serving the JvmdInfo page and one application servlet, and no more.
 */
package stubs.server;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

import oracle.jvmd.jvmdinfo.JvmdInfo;

/** Usage: AppServer [port]; serves /jvmdinfo and /app on localhost. */
public class AppServer {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    File base = Files.createTempDirectory("jvmd-server").toFile();
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(base.getPath());
    tomcat.setHostname("localhost");
    tomcat.setPort(port);
    tomcat.getConnector().setProperty("address", "localhost");
    Context context = tomcat.addContext("", base.getPath());
    Tomcat.addServlet(context, "jvmdinfo", new JvmdInfo());
    context.addServletMappingDecoded("/jvmdinfo", "jvmdinfo");
    Tomcat.addServlet(context, "app", new AppServlet());
    context.addServletMappingDecoded("/app", "app");
    boolean dms = isDmsPresent();
    if (dms) {
      FilterDef filter = new FilterDef();
      filter.setFilterName("dms");
      filter.setFilter(new DmsFilter());
      context.addFilterDef(filter);
      FilterMap mapping = new FilterMap();
      mapping.setFilterName("dms");
      mapping.addURLPattern("/*");
      context.addFilterMap(mapping);
    }
    if (System.getProperty("weblogic.home") != null) {
      WlsRuntime.install();
    }
    tomcat.start();
    System.out.println("server started on port " + port + (dms ? " with DMS" : " without DMS"));
    tomcat.getServer().await();
  }

  private static boolean isDmsPresent() {
    try {
      Class.forName("oracle.dms.context.DMSContextManager");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
