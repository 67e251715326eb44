package oracle.jvmd.agent.instrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.loaders.AgentClassLoader;

/**
 * Parses the Aspect.filters file and determines what entries in the EXCLUDE,
 * INCLUDE and INCLUDE_ONLY sections should or should not be instrumented.
 * The Aspect.filters file is used to limit the number of classes that the JVMD 
 * instrumentation agent inspects.
 * The Aspect.filters file is read from the config directory of the agent directory.
 */
public class AspectFilterParser {

  /**
   * Each entry is stored twice, as written and with '.' replaced by '/'. That way both dotted and
   * internal class names match.
   */
  private Set excludeList = new HashSet(100);
  private Set includeList = new HashSet(100);
  private Set includeOnlyList = new HashSet(10);
  String filterUrl = null;
  
  public AspectFilterParser() throws IOException
  {
    URL url = new URL("file:///" + AgentClassLoader.getAgentDir() + "/config/" + "Aspect.filters");
    filterUrl = url.toExternalForm();
    InputStream is = url.openStream();
    
    parse(is);
    
    AgentLogger.getInstance().fine("Aspect.filters file loaded from %s",  url.toString());
    
  }
  
  /**
   * Lines are trimmed. Blank lines and '#' lines are skipped. The headers INCLUDE_ONLY, EXCLUDE
   * and INCLUDE (exact, case-sensitive) switch the section. Entries before any header are ignored,
   * and "EOF" ends parsing early.
   */
  protected void parse(InputStream is) throws IOException
  {
    String val = null;
    boolean areExcludeEntries = false;
    boolean areIncludeEntries = false;
    boolean areIncludeOnlyEntries = false;

    BufferedReader br = new BufferedReader(new InputStreamReader(is));

    while ((val = br.readLine()) != null)
    {
      val = val.trim();

      if ((val.startsWith("#")) || (val.length() == 0))
      {
        continue;
      }
      
      if (val.equals("INCLUDE_ONLY"))
      {
        areIncludeOnlyEntries = true;
        areExcludeEntries = false;
        areIncludeEntries = false;
        continue;
      }

      if (val.equals("EXCLUDE"))
      {
        areExcludeEntries = true;
        areIncludeEntries = false;
        areIncludeOnlyEntries = false;
        continue;
      }
      if (val.equals("INCLUDE"))
      {
        areExcludeEntries = false;
        areIncludeOnlyEntries = false;
        areIncludeEntries = true;
        continue;
      }
      if (val.equals("EOF"))
      {
        break;
      }

      if (areIncludeOnlyEntries)
      {
        includeOnlyList.add(val);
        String pkg = format(val);
        includeOnlyList.add(pkg);        
      } 
      else if (areExcludeEntries)
      {
        excludeList.add(val);
        String pkg = format(val);
        excludeList.add(pkg);
      }
      else if (areIncludeEntries)
      {
        includeList.add(val);
        String pkg = format(val);
        includeList.add(pkg);
      }
    }
    br.close();
    is.close();
  }
  
  /**
   * Determines if the class name is included.
   * @param className Name of the class to be tested.
   * @return If INCLUDE_ONLY entries exist, <code>true</code> only if the class
   * name matches one of them. Otherwise <code>true</code> if the class is not
   * in the exclude list; an excluded class is turned back to <code>true</code>
   * if the class name is found in the include list.
   */
  public boolean isAllowed(String className)
  {
    // If the file has any INCLUDE_ONLY entry, the EXCLUDE and INCLUDE sections are ignored
    // entirely.
    if (includeOnlyList.size() > 0)
    {
      return checkForIncludesOnly(className);
    }

    return checkForExcludesAndIncludes(className);
  }

  /**
   * Allowed by default. INCLUDE only matters for names an EXCLUDE entry matched.
   */
  private boolean checkForExcludesAndIncludes(String className) {
    boolean isAllowed = true;

    for (Iterator iterator = excludeList.iterator(); iterator.hasNext();)
    {
      String s = (String) iterator.next();

      // Plain prefix match, not package-aware: "com.acme" also matches "com.acmetools.X".
      if (className.startsWith(s))
      {
        isAllowed = false;
        break;
      }
    }

    if (!isAllowed)
    {
      for (Iterator includeIterator = includeList.iterator(); includeIterator.hasNext();)
      {
        String s = (String) includeIterator.next();

        if (className.startsWith(s))
        {
          isAllowed = true;
          break;
        }
      }

    }

    return isAllowed;
  }

  private boolean checkForIncludesOnly(String className)
  {
    boolean isAllowed = false;

    for (Iterator iterator = includeOnlyList.iterator(); iterator.hasNext();)
    {
      String s = (String) iterator.next();

      if (className.startsWith(s))
      {
        isAllowed = true;
        break;
      }
    }

    return isAllowed;
  }

  private String format(String value)
  {
    // "com.acme." becomes "com/acme/".
    value = value.replace('.', '/');

    return value;
  }

}
