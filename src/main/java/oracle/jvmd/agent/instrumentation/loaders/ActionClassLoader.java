package oracle.jvmd.agent.instrumentation.loaders;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Sees the action jar, with the application's loader as parent. Parent-first, so action classes
 * and the agent classes they extend come from one loader.
 */
public class ActionClassLoader extends URLClassLoader {

  public ActionClassLoader(URL[] jars, ClassLoader applicationLoader) {
    super(jars, applicationLoader);
  }
}
