package oracle.jvmd.agent.contextdata.io;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.ObjectExplorer;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

public class IoInfoExtractor extends ContextDataObject implements ContextDataInfo {
  private String methodName;
  private String fileName;
  private static String pid;
  private static boolean isOsLinux;
  
  static {
    // Runs once at class load. The pid and the OS check are shared by all instances.
    getPid();
    checkIsOsLinux();
  }

  // For internal use
  public static final String PROPERTY_IO_FILENAME_ID = "IOFileName";
  public static final String PROPERTY_IO_ACTION_ID = "IOAction";
  
  public IoInfoExtractor(Object object, String methodName) {
	  super(object);
	  this.methodName = methodName;
  }

  @Override
  public Map<String, Object> getAttributeMap() {
    Map<String, Object> attributeMap = this.initAttributeMap();

    // Empty strings are dropped the same way as nulls.
    if (fileName != null && ! fileName.isEmpty()) {
      attributeMap.put(IoInfoExtractor.PROPERTY_IO_FILENAME_ID, fileName);
    }
    if (methodName != null && ! methodName.isEmpty()) {
        attributeMap.put(IoInfoExtractor.PROPERTY_IO_ACTION_ID, methodName);
    }

    // Add HasE2E property if at least one is defined
    if (attributeMap.size() > 0) {
      attributeMap.put("HasE2E", "true");
    }
    return attributeMap;
  }

  @Override
  public void extractInfo() {
      // Outside Linux nothing is extracted, so fileName stays null and only IOAction can be
      // reported.
      if (! isOsLinux) {
          // The approach used here to solve the entire problem is OS specific. 
          // The files information collection is only implemented for Linux operating system.
          return;
      }
      // Only FileReader, RandomAccessFile and BufferedInputStream are handled. Any other valid
      // object leaves fileName null.
      if (ObjectExplorer.isValid(objectExplorer)) {
	      if (objectExplorer.verifyClassName("java.io.FileReader"))
	      {
	        exploreFileReader();
	      }
	      else if (objectExplorer.verifyClassName("java.io.RandomAccessFile"))
	      {
	        exploreRandomAccessFile();
	      }
	      else if (objectExplorer.verifyClassName("java.io.BufferedInputStream"))
	      {
	        exploreBufferedInputStream();
	      }
      }
      else {
          AgentLogger.getInstance().fine("Invalid object %s", objectExplorer.toString());
      }
  }

  private void exploreFileReader() {
    // Follows FileReader to StreamDecoder "sd", then InputStream "in", then FileDescriptor "fd".
    // Any invalid link in the chain leaves fileName unset.
    ObjectExplorer sdExplorer = objectExplorer.getMemberObject("sd", "sun.nio.cs.StreamDecoder");
    if (ObjectExplorer.isValid(sdExplorer)) {
      ObjectExplorer inExplorer = sdExplorer.getMemberObject("in", "java.io.InputStream");
      if (ObjectExplorer.isValid(inExplorer)) {
        ObjectExplorer fdExplorer = inExplorer.getMemberObject("fd", "java.io.FileDescriptor");
        if (ObjectExplorer.isValid(fdExplorer)) {
          // Get the file name from the file descriptor.
          int fd = fdExplorer.getMemberInt("fd");
          getFileNameFromFD(fd);
        }
      }
    }
  }

  private void exploreRandomAccessFile() {
    ObjectExplorer fdExplorer = objectExplorer.getMemberObject("fd", "java.io.FileDescriptor");
    if (ObjectExplorer.isValid(fdExplorer)) {
      // Get the file name from the file descriptor.
      int fd = fdExplorer.getMemberInt("fd");
      getFileNameFromFD(fd);
    }
  }

  private void exploreBufferedInputStream() {
    // A name is obtained only when the wrapped "in" stream itself has an "fd" member of type
    // FileDescriptor.
    ObjectExplorer inExplorer = objectExplorer.getMemberObject("in", "java.io.InputStream");
    if (ObjectExplorer.isValid(inExplorer)) {
      ObjectExplorer fdExplorer = inExplorer.getMemberObject("fd", "java.io.FileDescriptor");
      if (ObjectExplorer.isValid(fdExplorer)) {
        // Get the file name from the file descriptor.
        int fd = fdExplorer.getMemberInt("fd");
        getFileNameFromFD(fd);
      }
    }
  }

  private void getFileNameFromFD(int fd) {
    if (! isOsLinux) {
        // The approach used here to solve the entire problem is OS specific. 
        // The files information collection is only implemented for Linux operating system.
        return;
    }
    // The call is in progress, so the descriptor's /proc link (pid 4242 and fd 17 give
    // "/proc/4242/fd/17") still leads to the file; the link path is kept where it can't be resolved.
    String fdFileName = "/proc/" + pid + "/fd/" + fd;
    try {
      fdFileName = Files.readSymbolicLink(Paths.get(fdFileName)).toString();
    } catch (Exception e) {
      AgentLogger.getInstance().fine("Cannot resolve %s: %s", fdFileName, e);
    }
    fileName = fdFileName;
  }
  
  private static void getPid() {
    if (pid == null) {
        // The runtime name is expected to have the form "pid@host". For example, "4242@host1"
        // gives pid "4242".
        String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
        int p = nameOfRunningVM.indexOf('@');
        pid = nameOfRunningVM.substring(0, p);
    }
  }
  
  private static void checkIsOsLinux() {
    // Requires an exact, case-sensitive match on "Linux".
    if (System.getProperty("os.name").equals("Linux")) {
        isOsLinux =  true;
    }
    else {
        isOsLinux = false;
    }
  }
     
}
