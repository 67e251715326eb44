package oracle.jvmd.agent.contextdata.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * A tool for exploring objects where class and member names are not known at compile time.
 */
public class ObjectExplorer {

  /** logger*/
  private static AgentLogger logger = AgentLogger.getInstance();

  /**
   * Compared against Class.getName(), so a name must be written exactly as that method returns it.
   */
  public static final String JAVA_LANG_OBJECT = "java.lang.Object";
  public static final String JAVA_LANG_STRING = "java.lang.String";

  /**
   * May be null; objectClass then stays null, and every member read yields null.
   */
  private Object object;
  private Class<?> objectClass = null;

  /** Contains names of missing methods.  */
  private static List<String> missingMethodList = Collections.synchronizedList(new ArrayList<String>());

  /** Contains names of missing members. */
  private static List<String> missingMemberList = Collections.synchronizedList(new ArrayList<String>());

  static {
    // Known special cases, so that their absence is not reported as an error.
    missingMemberList.add("java.net.InetSocketAddress.addr");
    missingMemberList.add("weblogic.work.ExecuteThread.stuckThread");
    missingMemberList.add("oracle.jdbc.driver.T4CConnection.user");

    // Methods listed here are never reported, at any log level. Members listed above are still
    // reported when FINE is enabled.
    missingMethodList.add("weblogic.work.ExecuteThreadRuntime.getPartitionName");

  }

  /**
   * Create an exploratory wrapper for 'object'.
   * @param object The object to be explored.
   */
  public ObjectExplorer(Object object) {
    // A null object is allowed; isValid returns false for such a wrapper.
    this.object = object;
    if (this.object != null)
      objectClass = this.object.getClass();
  }

  /**
   * Get the name of the class of this object.
   * @return Class name.
   */
  public String getClassName() { return (objectClass != null ? objectClass.getName() : null); }

  /**
   * Verify that this object is of type, 'className'.
   * @param className the name to check for.
   * @return true of this object is of type 'className'.
   */
  public boolean verifyClassName(String className) {
    // Matching is by name only.
    boolean found = false;

    // Search superclasses
    Class<?> c = objectClass;
    while (c != null && !found) {
      if (c.getName().equals(className))
        found = true;
      else
        c = c.getSuperclass();
    }

    // Search implemented interfaces
    if (!found) {
      // Only interfaces declared directly by the object's own class are checked. Interfaces of
      // superclasses or superinterfaces do not match.
      Class<?>[] interfaces = objectClass.getInterfaces();
      for (int i = 0; i<interfaces.length && !found; i++) {
        String interfaceClassName = interfaces[i].getName();
        if (interfaceClassName.equals(className))
          found = true;
      }
    }

    return found;
  }

  /**
   * Verify that the exact class of this object is 'className', ignoring superclasses and interfaces.
   * @param className the name to check for.
   * @return true if the class of this object is named 'className'.
   */
  public boolean verifyCurrentClassName(String className) {
    // Exact runtime class only; a subclass of className does not match.
    return (getClassName().equals(className));
  }

  /**
   * Get a 'Field' for member named 'memberName' or null if it cannot be found.
   * @param memberName Name of member field to lookup.
   * @return The field or null if one cannot be found.
   */
  private Field getMemberField(String memberName) {
    // Declared fields are searched from the object's class upward, so private and inherited
    // members are found. When a name is shadowed, the most derived declaration wins.
    Field memberField = null;

    if (object != null) {
      Class<?> c = objectClass;
      boolean found = false;
      // The search stops before java.lang.Object.
      while (!c.getName().equals(JAVA_LANG_OBJECT) && !found) {
        try {
          memberField = c.getDeclaredField(memberName);
          found = true;
        }
        catch (NoSuchFieldException e) {
          // do nothing
        }
        c = c.getSuperclass();
      }
    }

    return  memberField;
  }

  /**
   * Get an object wrapper for 'object's member variable 'memberName'.
   * Return null if the member will not be found.
   * @param memberName Name of object member to lookup.
   * @return ObjectExplorer wrapper or null if the member can't be found.
   */
  public ObjectExplorer getMemberObject(String memberName) {
    // Returns null when the member is missing or reading it fails. A field that holds null gives a
    // wrapper around null, which isValid tells apart.
    Object memberObject = null;
    ObjectExplorer answer = null;

    if (object != null) {
      Field memberField = getMemberField(memberName);

      if (memberField != null) {
        try {
          // Needed so private and protected members can be read.
          if (!memberField.isAccessible())
            memberField.setAccessible(true);

          memberObject = memberField.get(object);

          answer = new ObjectExplorer(memberObject);
        }
        catch (Throwable t) {
          // Any failure is logged and gives null instead of propagating.
          logger.logException("Exception caught while accessing member %s in class %s", t, memberName, objectClass != null ? objectClass.getName() : "Unknown");
        }
      }
      else {
        // Log a severe error because the member could not be found.
        logMissingMember(memberName);
      }
    }

    // Checking the level first avoids building the message and calling toString on both objects
    // unless FINEST is enabled.
    if (AgentLogger.getInstance().isLoggable(Level.FINEST))
      AgentLogger.getInstance().finest("%s.%s = %s object = %s", getClassName(), memberName, answer != null ? answer.toString() : "null", object != null ? object.toString() : "null");

    return answer;
  }

  /**
   * Get an int value for 'object's integer member variable 'memberName'.
   * Return null if the member will not be found.
   * @param memberName Name of object member to lookup.
   * @return Integer wrapper value or null.
   */
  public Integer getMemberInt(String memberName) {
    Integer answer = null;

    if (object != null) {
      Field memberField = getMemberField(memberName);

      if (memberField != null) {

        try {
          // Only int or Integer fields are read. Any other type returns null and nothing is
          // logged.
          if ((memberField.getType().equals(int.class)) || (memberField.getType().equals(Integer.class))) {

            boolean isAccessible = memberField.isAccessible();
            // The original flag is saved so it can be put back after the read.
            memberField.setAccessible(true);

            answer = (Integer) memberField.get(object);

            memberField.setAccessible(isAccessible);  //restore the original accessibility
          }
        }
        catch (Throwable t) {
          logger.logException("Exception caught while accessing integer member %s in class %s", t, memberName, objectClass != null ? objectClass.getName() : "Unknown");
        }
      }
      else {
        // Log a severe error because the member could not be found.
        logMissingMember(memberName);
      }
    }

    if (AgentLogger.getInstance().isLoggable(Level.FINEST))
      AgentLogger.getInstance().finest("%s.%s = %d object = %s", getClassName(), memberName, answer, object != null ? object.toString() : "null");

    return answer;
  }

  /**
   * Get an long value for 'object's long member variable 'memberName'.
   * Return null if the member will not be found.
   * @param memberName Name of object member to lookup.
   * @return Long wrapper value or null.
   */
  public Long getMemberLong(String memberName) {
    Long answer = null;

    if (object != null) {
      Field memberField = getMemberField(memberName);

      if (memberField != null) {
        try {
          // Only long or Long fields are read; other types return null without logging.
          if ((memberField.getType().equals(long.class)) || (memberField.getType().equals(Long.class))) {
            boolean isAccessible = memberField.isAccessible();
            memberField.setAccessible(true);

            answer = (Long) memberField.get(object);

            memberField.setAccessible(isAccessible);  //restore the original accessibility
          }
        }
        catch (Throwable t) {
          logger.logException("Exception caught while accessing long member %s in class %s", t, memberName, objectClass != null ? objectClass.getName() : "Unknown");
        }
      }
      else {
        // Log a severe error because the member could not be found.
        logMissingMember(memberName);
      }
    }

    if (AgentLogger.getInstance().isLoggable(Level.FINEST))
      AgentLogger.getInstance().finest("%s.%s = %d object = %s", getClassName(), memberName, answer, object != null ? object.toString() : "null");

    return answer;
  }

  /**
   * Get a boolean value for 'object's boolean member variable 'memberName'.
   * Return null if the member will not be found.
   * @param memberName Name of object member to lookup.
   * @return Boolean wrapper value or null.
   */
  public Boolean getMemberBoolean(String memberName) {
    Boolean answer = null;

    if (object != null) {
      Field memberField = getMemberField(memberName);

      if (memberField != null) {
        try {
          // Only boolean or Boolean fields are read; other types return null without logging.
          if ((memberField.getType().equals(boolean.class)) || (memberField.getType().equals(Boolean.class))) {
            boolean isAccessible = memberField.isAccessible();
            memberField.setAccessible(true);

            answer = (Boolean) memberField.get(object);

            memberField.setAccessible(isAccessible);  //restore the original accessibility
          }
        }
        catch (Throwable t) {
          logger.logException("Exception caught while accessing boolean member %s in class %s", t, memberName, objectClass != null ? objectClass.getName() : "Unknown");
        }
      }
      else {
        // Log a severe error because the member could not be found.
        logMissingMember(memberName);
      }
    }

    if (AgentLogger.getInstance().isLoggable(Level.FINEST))
      AgentLogger.getInstance().finest("%s.%s = %s object = %s", getClassName(), memberName, answer, object != null ? object.toString() : "null");

    return answer;
  }

  /**
   * Get an object wrapper for 'object's specific member variable named 'memberName'.
   * Return null if the member will not be found or the object is of the wrong type.
   * @param memberName Name of object member to lookup.
   * @param className Class name to verify
   * @return ObjectExplorer wrapper or null if the member can't be found or the specified class name is wrong.
   */
  public ObjectExplorer getMemberObject(String memberName, String className) {

    ObjectExplorer answer = getMemberObject(memberName);
    // A wrapper around null skips the type check, so a null field value is not treated as a
    // mismatch.
    if (answer != null && ! answer.isNullObject()) {
      if (!answer.verifyClassName(className)) {
        answer = null;
      }
    }
    return answer;
  }

  /**
   * Get a String value for 'object's member variable 'memberName'.
   * Return null if the member will not be found.
   * @param memberName Name of object member to lookup.
   * @return String member's value.
   */
  public String getMemberString(String memberName) {
    String answer = null;

    ObjectExplorer ce = getMemberObject(memberName);
    // isValid rules out both a missing member and a null value, so the cast only sees a non-null
    // String.
    if (isValid(ce) && ce.verifyClassName(JAVA_LANG_STRING))
      answer = (String) ce.getObject();

    return answer;
  }

  /**
   * Invoke a 'object's public method named 'methodName' with 'methodArgs' arguments of type 'argTypes'.
   * Return an ObjectExplorer object that wraps the method's return value.
   * @param methodName name of the method to invoke.
   * @param methodArgs method's arguments
   * @param argTypes types of arguments.
   * @return The object returned by the method wrapped in a ObjectExplorer; the wrapped object is null on failure.
   */
  public ObjectExplorer invokeMethod(String methodName, Object[] methodArgs, Class<?>[] argTypes) {

    // Each step runs only while isOk holds. The first failure skips the rest, and the returned
    // wrapper holds null.
    boolean isOk = true;

    // If no argument types were specified, build them from the arguments themselves.
    if (argTypes == null) {
      // Every element of methodArgs must be non-null here. Types come from runtime classes, so an
      // Integer argument looks for m(Integer), not m(int), and not a parameter declared as a
      // supertype.
      if (methodArgs != null && methodArgs.length > 0) {
        argTypes = new Class[methodArgs.length];
        for (int k = 0; k < methodArgs.length; k++) {
          argTypes[k] = methodArgs[k].getClass();
        }
      }
    }

    Method objMethod = null;

    try {
      // The wrapped object must be non-null. getMethod finds public methods only, inherited ones
      // included. A null argTypes, left when there are no arguments, means no parameters.
      objMethod = objectClass.getMethod(methodName, argTypes);
    }
    catch(NoSuchMethodException nsme) {
      logMissingMethod(methodName, nsme);
      isOk = false;
    }

    if (isOk) {
      try {
        // Lets a public method declared in a non-public class be invoked.
        objMethod.setAccessible(true);
      }
      catch (SecurityException se) {
        logger.logException("unable to set access %s.%s", se, getClassName(), methodName);
        isOk = false;
      }
    }

    Object result = null;
    if (isOk) {
      try {
        result = objMethod.invoke(getObject(), methodArgs);
      }
      catch (Throwable t) {
        // For this request class, failures of these two calls are logged only when FINER is
        // enabled. Every other invoke failure is always logged.
        if ("weblogic.servlet.internal.ServletRequestImpl".equals(getClassName())
          && ("getRemoteUser".equals(methodName) || "getSession".equals(methodName))) {
          if (AgentLogger.getInstance().isLoggable(Level.FINER)) {
            if ("getRemoteUser".equals(methodName)) {
              AgentLogger.getInstance().logException("Exception while trying to get user name", t);
            }
            else if ("getSession".equals(methodName)) {
              AgentLogger.getInstance().logException("Exception while trying to get session", t);
            }
          }
        }
        else {
          logger.logException("Invoke failed: %s.%s", t, getClassName(), methodName);
        }
        isOk = false;
      }
    }

    if (AgentLogger.getInstance().isLoggable(Level.FINEST))
      AgentLogger.getInstance().finest("%s.%s returned %s object = %s", getClassName(), methodName, result != null ? result.toString() : "null", object != null ? object.toString() : "null");

    // Never returns null; failure is signalled by a null wrapped object.
    return new ObjectExplorer(result);
  }

  /**
   * Invoke a public static method named 'methodName' of class 'className' with 'methodArgs' arguments of type 'argTypes'.
   * Return an ObjectExplorer object that wraps the method's return value.
   * @param className name of the class declaring the method.
   * @param methodName name of the method to invoke.
   * @param methodArgs method's arguments
   * @param argTypes types of arguments.
   * @return The object returned by the method wrapped in a ObjectExplorer; the wrapped object is null on failure.
   */
  public static ObjectExplorer invokeStaticMethod(String className, String methodName, Object[] methodArgs, Class<?>[] argTypes) {

    boolean isOk = true;

    // Load the class
    Class<?> c = null;
    try {
      // Class.forName uses this class's own loader, so the target class must be visible from it.
      c = Class.forName(className);
    }
    catch (Throwable t) {
      logger.logException("Cannot load class %s", t, className);
      isOk = false;
    }

    // If no argument types were specified, build them from the arguments themselves.
    if (isOk && argTypes == null) {
      if (methodArgs != null && methodArgs.length > 0) {
        argTypes = new Class[methodArgs.length];
        for (int k = 0; k < methodArgs.length; k++) {
          argTypes[k] = methodArgs[k].getClass();
        }
      }
    }

    Method objMethod = null;
    if (isOk) {
      try {
        objMethod = c.getMethod(methodName, argTypes);
      }
      catch(NoSuchMethodException nsme) {
        logMissingMethod(className, methodName, nsme);
        isOk = false;
      }
    }

    if (isOk) {
      try {
        objMethod.setAccessible(true);
      }
      catch (SecurityException se) {
        logger.logException("unable to set access to %s.%s", se, c, methodName);
        isOk = false;
      }
    }

    Object result = null;
    if (isOk) {
      try {
        // The null target works only for static methods; an instance method fails here and is
        // logged.
        result = objMethod.invoke(null, methodArgs);
      }
      catch (Throwable t) {
        logger.logException("Invoke %s.%s failed", t, c, methodName);
        isOk = false;
      }
    }

    if (AgentLogger.getInstance().isLoggable(Level.FINEST))
      AgentLogger.getInstance().finest("static method %s.%s returned %s", className, methodName, result != null ? result.toString() : "null");

    return new ObjectExplorer(result);
  }

  /**
   * Invoke the method 'methodName' with arguments 'methodArgs' of type 'argTypes'.
   * A String result is returned as is; any other result is converted with toString.
   * Returns null if the method doesn't return a value.
   * @param methodName name of the method to invoke.
   * @param methodArgs method's arguments
   * @param argTypes types of arguments.
   * @return The value returned by the method converted to a string.
   */
  public String invokeMethodToString(String methodName, Object[] methodArgs, Class<?>[] argTypes) {
    ObjectExplorer resultObjectExplorer = invokeMethod(methodName, methodArgs, argTypes);

    if (!isValid(resultObjectExplorer))
      return null;

    Object resultObject = resultObjectExplorer.getObject();

    // Any result that is not a String is converted with its own toString.
    if (resultObjectExplorer.getClassName().equals("java.lang.String"))
      return (String) resultObject;
    else
      return resultObject.toString();
  }

  /**
   * Invoke the method 'methodName' with arguments 'methodArgs' of type 'argTypes'.
   * Returns null if the method doesn't return a value or the value is not a Boolean.
   * @param methodName name of the method to invoke.
   * @param methodArgs method's arguments
   * @param argTypes types of arguments.
   * @return The Boolean value returned by the method or null.
   */
  public Boolean invokeMethodToBoolean(String methodName, Object[] methodArgs, Class<?>[] argTypes) {
    ObjectExplorer resultObjectExplorer = invokeMethod(methodName, methodArgs, argTypes);

    if (!isValid(resultObjectExplorer))
      return null;

    Object resultObject = resultObjectExplorer.getObject();

    if (resultObjectExplorer.getClassName().equals("java.lang.Boolean"))
      return (Boolean) resultObject;
    else
      return null;
  }

  /**
   * Return true if the object is null.
   * @return true if the object is null.
   */
  public boolean isNullObject() { return object == null; }

  /**
   * Determine if an object is a valid pointer.
   * Every non-null object is valid.
   * @param oe An ObjectExplorer object or null.
   * @return boolean true if oe is not null or a null object wrapper.
   */
  public static boolean isValid(ObjectExplorer oe) { return oe != null && !oe.isNullObject(); }

  /**
   * Return a string suitable for dumping an object wrapper to the log or System.out.
   * @return Printable string.
   */
  @Override
  public String toString() {
    return "ObjectExplorer{" +
      "object=" + object +
      ", class=" + objectClass +
      '}';
  }

  /**
   * Return a string suitable for dumping an object wrapper to the log or System.out.
   * @return Printable string.
   */
  public static String toString(ObjectExplorer oe) { return (oe != null ? oe.toString() : "null"); }

  /**
   * Return the wrapped object.
   * @return wrapped object. - may be null.
   */
  public Object getObject() { return object; }

  /**
   * Add the member name to the 'missing member' list.
   * A severe message is logged the first time a member is missing, or every time at FINE level.
   * @param memberName missing member name.
   */
  private void logMissingMember(String memberName) {
    String fullName = getClassName() + "." + memberName;
    // Logs each class.member once, or on every miss when FINE is enabled.
    if (logger.isLoggable(Level.FINE) || (!missingMemberList.contains(fullName))) {
      logger.severe("No such member: %s", fullName);
      missingMemberList.add(fullName);
    }
  }

  /**
   * Add the method name to the 'missing method' list.
   * @param methodName missing method name.
   * @param t an exception.
   */
  private void logMissingMethod(String methodName, Throwable t) {
    logMissingMethod(getClassName(), methodName, t);
  }

  /**
   * Add the method name to the 'missing method' list.
   * @param className class name
   * @param methodName missing method name.
   * @param t an exception.
   */
  private static void logMissingMethod(String className, String methodName, Throwable t) {
    String fullName = className + "." + methodName;
    // Unlike members, a method is reported only on its first miss, whatever the log level.
    if (!missingMethodList.contains(fullName)) {
      logger.logException("No such method: %s", t, fullName);
      missingMethodList.add(fullName);
    }
  }

}
