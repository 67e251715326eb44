/*
 * Decides whether a class being loaded should be woven and, if so, hands its bytes to a subclass's
 * weaveClass inside a privileged block. preProcessGeneric is the entry point: it turns away
 * classes from boot or extension loaders and those that shallPreProcess rejects, then
 * preProcessPrivileged runs preProcessInternal. preProcessInternal skips the agent's own loader
 * and, when system properties ask for it, writes class files to dump directories before and after
 * weaving. The filter and the initialized flag are static and shared by every instance;
 * shallPreProcess builds the filter on first use, and until that succeeds preProcessInternal
 * returns the bytes unchanged.
 */
package oracle.jvmd.agent.instrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Logger;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.loaders.AgentClassLoader;

public abstract class AbstractFilterPreProcessor
{
  private static final String DUMP_DIR = "dump";
  private static String logDir = null;
  private static final String UCM_CLASSLOADER = "intradoc.loader.IdcClassLoader";
  private static String beforeDumpDir; // We only dump entire Java classes before/after instrumentation
  private static String afterDumpDir;
  
  /**
   * Becomes true only once the Aspect.filters parser was built; while construction keeps failing
   * it stays false and classes pass through unwoven.
   */
  protected static boolean initialized = false;
  protected static AspectFilterParser filter = null;
  /**
   * Both debug switches are on when the system property is present at all, whatever its value.
   */
  protected static boolean dumpPreprocessInfo = System.getProperty("ap.nano.dumpPreprocessInfo") != null;
  protected static boolean dumpClasses = System.getProperty("ap.nano.dumpClasses") != null;
  
  /**
   * If the parser constructor throws IOException, filter stays null and initialized stays false,
   * so each later call tries again; after one success the body is skipped.
   */
  protected static void initializeFilter() {
    if (filter == null) {
      try {
        filter = new AspectFilterParser();
        AgentLogger.getInstance().fine("JVMD instrumentation agent - preprocessing initialized");
      } catch (IOException e) {
        AgentLogger.getInstance().logException("APM agent - initialization failed: filter parser could not be initialized", e);
        return;   
      }

      if (filter != null && (filter.filterUrl != null)) {
        AgentLogger.getInstance().fine("Using Aspect.Filters from %s", filter.filterUrl);
      }
      initialized = true;
    }
  }
  
  public static Logger getJDKLogger() {
    return AgentLogger.getInstance().getJDKLogger();
  }
  
  private static void createDumpDirs() {
    // Debug-only directories used by the dump blocks in preProcessInternal(), under the agent
    // directory unless a log directory is set
    if (logDir == null) {
      logDir = AgentClassLoader.getAgentDir() + File.separator;
    }
    String dumpDir = logDir + DUMP_DIR + File.separator;
    beforeDumpDir = dumpDir + "before";
    afterDumpDir = dumpDir + "after";
    File dumpBeforeDir = new File(beforeDumpDir);
    // mkdirs returns false both when creation fails and when the directory already exists, so the
    // logged flag alone does not tell which happened.
    boolean beforeCreated = dumpBeforeDir.mkdirs();
    File dumpAfterDir = new File(afterDumpDir);
    boolean afterCreated = dumpAfterDir.mkdirs();
    AgentLogger.getInstance().info("beforeDumpDir created: %s dir was: %s", beforeCreated, beforeDumpDir);
    AgentLogger.getInstance().info("afterDumpDir created: %s dir was: %s", afterCreated, afterDumpDir); 
  }
  
  protected static String getBeforeDumpDir() {
    if (beforeDumpDir == null) {
      // Dump directories are created lazily on first access
      createDumpDirs();
    }
    return beforeDumpDir;
  }
  
  protected static String getAfterDumpDir() {
    if (afterDumpDir == null) {
      // Dump directories are created lazily on first access
      createDumpDirs();
    }
    return afterDumpDir;
  }
  
  public byte[] preProcessGeneric(final String name, final byte[] bytecode, final ClassLoader loader)
  {
    // Both checks must pass; a class from a boot or extension loader, or one the filter rejects,
    // keeps its original bytes.
    if (!extOrBoot(loader) && shallPreProcess(name))
    {
      return preProcessPrivileged(name, bytecode, loader);
    }
    return bytecode;
  }

  public static boolean extOrBoot(ClassLoader loader)
  {
    // True for the bootstrap loader (null), for any loader without a parent unless it is the one
    // loader class named here, and for the UCM_CLASSLOADER class whatever its parent;
    // preProcessGeneric and ClassRetransformer skip classes from these loaders.
    return loader == null || (loader.getParent() == null && 
        !loader.getClass().getName().equals("org.jboss.classloader.spi.base.BaseClassLoader")) || UCM_CLASSLOADER.equals(loader.getClass().getName());
  }
  
  protected byte[] preProcessPrivileged(final String name, final byte[] bytecode, final ClassLoader loader)
  {
    // Runs preProcessInternal with this code's own privileges, so permission checks during weaving
    // and dumping stop at this frame instead of reaching the class loader's callers.
    return (byte[]) AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {
        return preProcessInternal(name, bytecode, loader);
      }
    });
  }
  
  private byte[] preProcessInternal(String name, byte[] bytecode, ClassLoader loader)
  {
    try
    {    
      if (!initialized) {
        return bytecode;
      }
      
      // Classes loaded by the agent's own loader are left alone, so the agent does not weave
      // itself.
      if (loader == AgentClassLoader.getInstance())
      {
        return bytecode;
      }
      // Turns the slash form into the dotted form used for weaving and dump file names, e.g.
      // java/util/Map becomes java.util.Map.
      String className = name != null ? name.replace('/', '.') : name;
      if (dumpClasses) { // Dumping original bytes before weave, extremely useful for debugging
        dumpBeforeBytes(className, bytecode);
      }

      if (dumpPreprocessInfo) {
        AgentLogger.getInstance().info("PreProcessing %s. Thread: %s", name, Thread.currentThread().getName() + " Loader: "
          + classLoaderToString(loader));
      }

      // When weaveClass returns null, that null is returned as well and no after-dump is written.
      byte[] newBytes = weaveClass(className, bytecode, loader);

      if (dumpPreprocessInfo) {
        AgentLogger.getInstance().info("Preprocessed %s", name);
      }
      if (dumpClasses && (newBytes != null)) { // Dumping modified bytes after weave, extremely useful for debugging
        dumpAfterBytes(className, newBytes);
      }
      
      return newBytes;
    }
    catch (Throwable e)
    {
      // Any Throwable, Errors included, is logged and the original bytes are returned, so a failed
      // weave does not stop the class from loading.
      AgentLogger.getInstance().logException("Agent: Failed to pre-process ", e, name);
    }
    return bytecode;
  }

  protected abstract byte[] weaveClass(String className, byte[] bytecode, ClassLoader loader);

  public static boolean shallPreProcess(String name)
  {
    String threadName = Thread.currentThread().getName();
    // Returns false on a finalizer thread before initializeFilter is even reached.
    if (("Finalizer".equals(threadName)) || ("Finalizer thread".equals(threadName))) {
      return false;
    }
    
    initializeFilter();

    return (initialized) && (!isCoreClass(name)) && (filter == null || filter.isAllowed(name));
  }  
  
  /**
   * Names the active logging manager class, or LogManager when the property is unset; isCoreClass
   * excludes every class whose name starts with it.
   */
  private static final String customLogger = System.getProperty("java.util.logging.manager",
      "java.util.logging.LogManager");

  protected static boolean isCoreClass(String klass)
  {
    klass = klass != null ? klass.replace('/', '.') : klass;

    // A null name counts as core and is not woven; with the default prefix, a class such as
    // java.util.logging.LogManager$Cleaner also matches and is excluded.
    return klass == null || klass.endsWith("___AW_JoinPoint") || klass.startsWith(customLogger);
  }
  
  private static void dumpBeforeBytes(String name, byte[] bytes) {
    dumpBytes(getBeforeDumpDir(), name, bytes);
  }
  
  private static void dumpAfterBytes(String name, byte[] bytes) {
    dumpBytes(getAfterDumpDir(), name, bytes);
  }
  
  private static void dumpBytes(String dir, String name, byte[] bytes) {
    try {
      String fname = dir + File.separator + name.replace('/', '_') + ".class";
      try (FileOutputStream os = new FileOutputStream(fname)) {
        os.write(bytes);
      }
    } catch (Throwable t) {
      AgentLogger.getInstance().logException("Agent: Failed to dump bytes of class: %s", t, name);
    }
  }

  private static String classLoaderToString(ClassLoader loader) {
    // Uses the loader's own toString only when it is shorter than 120 characters, else its class
    // name; either way the loader's hashCode is appended.
    if ((loader != null) && (loader.toString().length() < 120)) {
      return loader.toString() + "@" + loader.hashCode();
    } else if (loader != null) {
      return loader.getClass().getName() + "@" + loader.hashCode();
    }
    return "null";
  }
}
