/*
 * Builds the monitor and join-point objects that instrumented code asks for, and runs each
 * monitor's single action when an instrumented method executes. A monitor starts out holding
 * either the shared excludeFlowWithin action or a no-op placeholder. On the monitor's first real
 * execution, loadActionClass replaces the placeholder with an instance of the class named by the
 * monitor's type, loaded from jvmd.jar through one ActionClassLoader per application class loader.
 * process, preProcess and postProcess all share the suspension flag on excludeCallAction: they
 * skip work while it is set, and set it while action code runs so that instrumented calls made by
 * an action are not monitored in turn. postProcess expects the states that preProcess prepared on
 * the same MonitorLocalHolder.
 */
package oracle.jvmd.agent.instrumentation;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.ActionNotFoundException;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.DelegatingMonitor;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.DiagnosticAction;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.DiagnosticMonitor;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.DuplicateActionException;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.DynamicJoinPoint;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.GatheredArgument;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.IncompatibleActionException;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.InstrumentationSupport;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.InstrumentationSupportBase;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.JoinPoint;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.MonitorLocalHolder;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.PointcutHandlingInfo;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.ValueHandlingInfo;
import org.objectweb.asm.Type;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentApi;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.Throttler;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.instrumentation.actions.APMAroundAction;
import oracle.jvmd.agent.instrumentation.actions.APMStatelessAction;
import oracle.jvmd.agent.instrumentation.actions.ActionUtils;
import oracle.jvmd.agent.instrumentation.actions.ExcludeFlowWithinAction;
import oracle.jvmd.agent.instrumentation.loaders.ActionClassLoader;
import oracle.jvmd.agent.instrumentation.loaders.AgentClassLoader;

/**
 * <P>
 * Returns instances of com.oracle.jvmd.repackaged.instrumentor.instrumentation interfaces
 * ({@link DelegatingMonitor}, {@link JoinPoint}, {@link PointcutHandlingInfo},
 * {@link ValueHandlingInfo}) and dispatches monitor executions to their actions.
 * </P>
 * The APM instance of {@link DelegatingMonitor} holds a single action, which is
 * loaded from jvmd.jar on first use.
 */
public final class APMInstrumentationSupport extends InstrumentationSupportBase {
    /*** Private static fields *****/
    
    /**
     * Constant for excludeFlowWithin diag monitor
     */
    private static final String EXCLUDE_FLOW_WITHIN_ACTION_NAME = "excludeFlowWithin";

    /**
     * Debug flag
     */
    public static boolean dumpWLDFSupportInfo = System.getProperty("ap.nano.dumpWLDFInfo")!=null;
    
    /**
     * URLs of the jar holding the action classes
     */
    private static URL[] _wldfJarURLs;

    /**
     * Keep track of multiple class loaders we have created for each given classloader that loaded joinpoint classes
     */
    private static HashMap _agentClassLoaders;
    
    /**
     * Instance of an action that does not do any work.
     */
    private static DiagnosticAction _dummyAction;

    /**
     * Single shared instance with two jobs: it is the action of every monitor whose type is
     * excludeFlowWithin, and it holds the suspension flag that every dispatch method reads and
     * toggles.
     */
    private static ExcludeFlowWithinAction excludeCallAction;

    /**
     * Useful for debugging purposes: last throwable reported
     */
    public static Throwable ut_latestMonitoredThrowable;    
    
    static {
        // If building the jar URL below throws, this stays null; the failure is only logged, so
        // class initialization still completes.
        _wldfJarURLs = null;
        // Raw map from application class loader to the ActionClassLoader built for it;
        // loadActionClass reads and writes it only while synchronized on the map itself.
        _agentClassLoaders = new HashMap();
        // One instance shared by every monitor; isActionLoaded compares against it by identity, so
        // the placeholder must be this exact object.
        _dummyAction = new DummyAction();
        excludeCallAction = new ExcludeFlowWithinAction();
        ut_latestMonitoredThrowable = null;
        try {
            // The list only ever receives one entry: jvmd.jar in the agent directory.
            ArrayList<URL> wldfJars = new ArrayList<URL>(2);
            // Builds the jar path by joining the agent directory and jvmd.jar with the platform
            // separator.
            File actions = new File(AgentClassLoader.getAgentDir() + File.separator + "jvmd.jar");
            // Going through toURI makes a file URL with characters such as spaces escaped, which a
            // URLClassLoader-style loader can open.
            wldfJars.add(actions.toURI().toURL());
            _wldfJarURLs = wldfJars.toArray(new URL[]{});
        } catch (Throwable th) {
            // Logged and swallowed because a throw from a static initializer would make the whole
            // class unusable.
            AgentLogger.getInstance().logException("Failed to get WLDF jar URLs", th);
        }
    }
    
    //Implementation of Delegating Monitor interface does not provide any attributes
    private static class SimpleDelegatingMonitor implements DelegatingMonitor {
        private ClassLoader loader;
        private String className;
        private String type;
        
        /**
         * Single slot: a monitor carries at most one action. getActions hands out this array
         * itself, so callers see later replacements, and the slot is null after removeAction.
         */
        private DiagnosticAction [] diagnosticActions =  new DiagnosticAction [1];

        public SimpleDelegatingMonitor(ClassLoader loader, String className, String type) {
            this.loader = loader;
            this.className = className;
            this.type = type;
        }

        public String getAttribute(String attributeName) {
            return null;
        }

        public String[] getAttributeNames() {
            return null;
        }

        public String getDescription() {
            return null;
        }
        
        public String getDiagnosticVolume() {
            // Fixed value; setDiagnosticVolume below does not change it.
            return "Off";
        }
        
        public Class getEventClass() {
            return null;
        }

        public String getEventClassName() {
            return null;
        }

        public String[] getExcludes() {
            return null;
        }

        public String[] getIncludes() {
            return null;
        }

        public String getName() {
            // Name and type are the same string, and getActionClassName treats that string as the
            // fully qualified action class name.
            return type;
        }

        
        public String getType() {
            return type;
        }

        
        public boolean isArgumentsCaptureNeeded() {
            // Constant answers: the monitor always reports itself enabled, not dye-filtered and
            // allowed in every scope; the matching setters below do nothing, so these cannot be
            // switched off.
            return true;
        }

        
        public boolean isComponentScopeAllowed() {
            return true;
        }

        
        public boolean isEnabled() {
            return true;
        }

        
        public boolean isEnabledAndNotDyeFiltered() {
            return true;
        }

        
        public boolean isServerManaged() {
            return false;
        }

        
        public boolean isServerScopeAllowed() {
            return true;
        }

        
        /**
         * Setters here accept and discard their values, so the getters keep returning their fixed
         * answers.
         */
        public void setAttribute(String attributeName, String attributeValue) {
            
        }

        
        public void setDescription(String description) {
            
        }

        
        public void setDiagnosticVolume(String diagnosticVolume) {

        }

        
        public void setEnabled(boolean enable) {
            
        }

        
        public void setEventClassName(String eventClassName) {
            
        }

        
        public void setExcludes(String[] excludes) {
            
        }

        
        public void setIncludes(String[] includes) {
            
        }

        
        public void setName(String name) {
            
        }

        
        public void setServerManaged(boolean serverManaged) {
            
        }


        
        public long getDyeMask() {
            return 0;
        }

        
        public boolean isDyeFilteringEnabled() {
            return false;
        }

        
        public void setDyeFilteringEnabled(boolean enable) {
            
        }

        
        public void setDyeMask(long dye_mask) {
            
        }

        @Override
        public void addAction(DiagnosticAction action)
                throws DuplicateActionException, IncompatibleActionException {
            // Only an empty slot is filled. A second add is logged and dropped, so code that
            // replaces an action must call removeAction first, as loadActionClass does.
            if (diagnosticActions[0] ==null) {
                diagnosticActions[0] = action;
            } else {
                // Both action types are read only on this path, where the slot is known to be
                // occupied.
                AgentLogger.getInstance().severe(
                        "APMInstrumentationSupport.SimpleDelegatingMonitor "+
                        "addAction not expected to have more than one action per monitor. "+
                        "Existing action: %s New action: %s. New action will be ignored",
                        diagnosticActions[0].getType(), action.getType());
            }
        }

        @Override
        public DiagnosticAction[] getActions() {
            // Returns the live array rather than a copy; isActionLoaded and loadActionClass
            // inspect slot 0 directly.
            return diagnosticActions;
        }

        @Override
        public String[] getCompatibleActionTypes() {
            return null;
        }

        @Override
        public void removeAction(DiagnosticAction action) throws ActionNotFoundException {
            // Clears the slot whatever action is passed in, so removing the placeholder also
            // removes any other action that happened to be there.
            diagnosticActions[0] = null;
        }
    }    
    
    /**
     * Same single-action contract as SimpleDelegatingMonitor, built from the type string alone; it
     * is what getMonitor(Class, String) returns.
     */
    private static class PlaceholderDelegatingMonitor implements DelegatingMonitor {
        private String type;
        /**
         * Single slot shared out through getActions; filled by addAction and cleared by
         * removeAction.
         */
        private DiagnosticAction [] diagnosticActions =  new DiagnosticAction [1];

        PlaceholderDelegatingMonitor(String type) {
            this.type = type;
        }
        
        public String getAttribute(String attributeName) {
            return null;
        }

        public String[] getAttributeNames() {
            return null;
        }

        public String getDescription() {
            return null;
        }
       
        public String getName() {
            return type;
        }
        
        public String getType() {
            return type;
        }
        
        public boolean isArgumentsCaptureNeeded() {
            return true;
        }
        public boolean isComponentScopeAllowed() {
            return true;
        }
        public boolean isEnabled() {
            return true;
        }
        public boolean isEnabledAndNotDyeFiltered() {
            return true;
        }
 
        public boolean isServerScopeAllowed() {
            return true;
        }
        
        public void setAttribute(String attributeName, String attributeValue) {
        }

        public void setDescription(String description) {
        }

        public void setEnabled(boolean enable) {
        }
 
        public void setName(String name) {
        }

        public long getDyeMask() {
            return 0;
        }
        public boolean isDyeFilteringEnabled() {
            return false;
        }
        public void setDyeFilteringEnabled(boolean enable) {
        }
        public void setDyeMask(long dye_mask) {
        }

        /**
         * Same rule as the other monitor: first action wins, later ones are logged and ignored.
         */
        public void addAction(DiagnosticAction action) {
            if (diagnosticActions[0] ==null) {
                diagnosticActions[0] = action;
            } else {
                AgentLogger.getInstance().severe(
                        "APMInstrumentationSupport.PlaceholderDelegatingMonitor "+
                        "addAction not expected to have more than one action per monitor. "+
                        "Existing action: %s New action: %s. New action will be ignored",
                        diagnosticActions[0].getType(), action.getType());
            }
        }

        public DiagnosticAction[] getActions() {
            return diagnosticActions;
        }

        public String[] getCompatibleActionTypes() {
            return null;
        }

        /**
         * Empties the slot without checking which action was passed.
         */
        public void removeAction(DiagnosticAction action) {
            diagnosticActions[0] = null;
        }

        public String[] getIncludes() {
            return null;
        }

        public void setIncludes(String[] includes) {

        }

        public String[] getExcludes() {
            return null;
        }

        public void setExcludes(String[] excludes) {
        }

        public boolean isServerManaged() {
            return false;
        }

        public void setServerManaged(boolean serverManaged) {
        }

        public String getDiagnosticVolume() {
            return "Off";
        }

        public void setDiagnosticVolume(String diagnosticVolume) {
        }

        public String getEventClassName() {
            return null;
        }

        public Class getEventClass() {
            return null;
        }

        public void setEventClassName(String eventClassName) {

        }
    }

    /**
     * Holds the static description of an instrumented call site exactly as given; unlike
     * PlaceholderJoinPoint it does no reflective lookup.
     */
    public static class SimpleJoinPoint implements JoinPoint {
        private ClassLoader loader;
        private String source;
        private String className;
        private String methodName;
        private String methodDesc;
        private int lineNum;
        private String callerClassName;
        private String callerMethodName;
        private String callerMethodDesc;
        private  Map<String,PointcutHandlingInfo> pointcutHandlingInfoMap;
        private boolean isStatic;

        public SimpleJoinPoint(ClassLoader loader, String source, String className,
                        String methodName, String methodDesc, int lineNum, String callerClassName,
                        String callerMethodName, String callerMethodDesc,
                        Map<String,PointcutHandlingInfo> pointcutHandlingInfoMap, boolean isStatic) {
            this.loader = loader;
            this.source= source;
            this.className = className;
            this.methodName = methodName;
            this.methodDesc = methodDesc;
            this.lineNum = lineNum;
            this.callerClassName = callerClassName;
            this.callerMethodName = callerMethodName;
            this.callerMethodDesc = callerMethodDesc;
            this.pointcutHandlingInfoMap = pointcutHandlingInfoMap;
            this.isStatic = isStatic;
        }

        public ClassLoader getClassLoader() {
            return loader;
        }

        public String getCallerClassName() {
            return callerClassName;
        }

        public String getCallerMethodDescriptor() {
            return callerMethodDesc;
        }

        public String getCallerMethodName() {
            return callerMethodName;
        }

        public String getClassName() {
            return className;
        }

        /**
         * No arguments or return value are ever gathered through this join point.
         */
        public GatheredArgument[] getGatheredArguments(String monitorType) {
            return null;
        }

        public int getLineNumber() {
            return lineNum;
        }

        public String getMethodDescriptor() {
            return methodDesc;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getModuleName() {
            return methodName;
        }

        public Map<String,PointcutHandlingInfo> getPointcutHandlingInfoMap() {
            return pointcutHandlingInfoMap;
        }

        public String getSourceFile() {
            return source;
        }

        public boolean isReturnGathered(String monitorType) {
            return false;
        }

        public boolean isStatic() {
            return isStatic;
        }

    }
    

    /**
     * Static description of an instrumented call site that, when built with data, also resolves
     * the reflective Method or Constructor it refers to. The no-argument constructor leaves every
     * text field as "Unknown".
     */
    public static class PlaceholderJoinPoint implements JoinPoint {
        private static final String UNKNOWN = "Unknown";
        ////////// Collected data from hooked class
        private Class joinpointClass = null;        
        /**
         * Class actually declaring the instrumented member; it differs from joinpointClass when
         * className names another class.
         */
        private Class targetClass = null;
        private String source = UNKNOWN;
        private String className = UNKNOWN;
        private String methodName = UNKNOWN;
        private String methodDesc = UNKNOWN;
        private String callerClassName = UNKNOWN;
        private String callerMethodName = UNKNOWN;
        private String callerMethodDesc =  UNKNOWN;
        /**
         * Defaults used only by the no-argument constructor.
         */
        private int lineNum = 0;
        private Map pointcutHandlingInfoMap  = null;
        private boolean isStatic = true;
        private Method method = null;
        /**
         * Name the JVM gives constructors in bytecode; used both to choose constructor lookup and
         * in the constructor hash.
         */
        private static final String INIT_NAME = "<init>";


        /**
         * Leaves targetClass, method and constructor null because no lookup runs.
         */
        public PlaceholderJoinPoint() {
        }
        
        public PlaceholderJoinPoint(Class joinpointClass, String source, String className,
                        String methodName, String methodDesc, int lineNum, String callerClassName,
                        String callerMethodName, String callerMethodDesc,
                        Map pointcutHandlingInfoMap, boolean isStatic) {
            this.joinpointClass = joinpointClass;
            this.source= source;
            this.className = className;
            this.methodName = methodName;
            this.methodDesc = methodDesc;
            this.lineNum = lineNum;
            this.callerClassName = callerClassName;
            this.callerMethodName = callerMethodName;
            this.callerMethodDesc = callerMethodDesc;
            this.pointcutHandlingInfoMap = pointcutHandlingInfoMap;
            this.isStatic = isStatic;
            // Must run last: it reads joinpointClass, className, methodName and methodDesc, which
            // are all assigned above.
            determineMethodOrConstructor();
        }

        public String getClassName() {
            return className;
        }

        public int getLineNumber() {
            return lineNum;
        }

        public String getMethodDescriptor() {
            return methodDesc;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getCallerClassName() {
            return callerClassName;
        }

        public String getCallerMethodName() {
            return callerMethodName;
        }

        public String getCallerMethodDescriptor() {
            return callerMethodDesc;
        }
        
        public String getModuleName() {
            return UNKNOWN;
        }

        public String getSourceFile() {
            return source;
        }

        public boolean isReturnGathered(String monitorType) {
            return false;
        }

        public GatheredArgument[] getGatheredArguments(String monitorType) {
            return null;
        }

        public Map getPointcutHandlingInfoMap() {
            return pointcutHandlingInfoMap;
        }

        public boolean isStatic() {
            return isStatic;
        }
        
        public Class getJoinpointClass() {
            return joinpointClass;
        }

        public Class getTargetClass() {
            return targetClass;
        }
        
        public Method getMethod() {
            return method;
        }
        
        /**
         * Builds a one-line summary used in log messages through getStaticJPInfo.
         */
        public String toString() {
            String callerInfo =  "";
            // Caller details are added unless callerMethodName is exactly the empty string; the
            // default "Unknown" still adds them.
            if (!"".equals(callerMethodName)) {
                callerInfo = " ,callerClass="+callerClassName+" ,callerMethod="+callerMethodName+" ,callerMethodDesc"+callerMethodDesc;
            }
            return "calleeClass="+className+" ,calleeMethod="+methodName+" ,calleeMethodDesc="+methodDesc+" ,isStatic="+isStatic+callerInfo;
        }
        
        /**
         * Set only when the instrumented member is a constructor; otherwise method is set instead,
         * and both stay null when lookup fails.
         */
        private Constructor constructor = null;

        public Constructor getConstructor() {
            return constructor;
        }
        
        /**
         * Identify method or constructor which has been instrumented.
         * 
         */
        private void determineMethodOrConstructor() {
            // Resolves the class first; when that fails both method and constructor stay null and
            // no lookup is attempted.
            targetClass = determineTargetClass();
            if (targetClass != null) {
                // Only "<init>" goes to constructor lookup. Every other name, "<clinit>" included,
                // goes through lookupMethod; getDeclaredMethods never lists a class initializer,
                // so method stays null for it.
                if (INIT_NAME.equals(methodName)) {
                    constructor = lookupConstructor(targetClass, 
                            calculateMethodHash(methodName, methodDesc));
                } else {
                    method = lookupMethod(targetClass, 
                            calculateMethodHash(methodName, methodDesc));
                }
            }

        }
        
        /**
         * Determine targetClass 
         * @return Class or null if it can not be found.
         */
        private Class determineTargetClass() {
            // Reuses joinpointClass when it is itself the target, avoiding a class load.
            Class targetClass = joinpointClass;
            // The comparison uses Class.getName, so className must be in dotted binary form to
            // match; otherwise the class is loaded by name.
            if (!className.equals(joinpointClass.getName())) {
                try {
                    // Loads without initializing (false), through the join-point class's loader,
                    // so resolving a join point does not run the target's static initializers.
                    targetClass = Class.forName(className,false,
                            joinpointClass.getClassLoader());
                } catch (Throwable th) {
                    AgentLogger.getInstance().log(Level.WARNING,
                            " Failed to get Class for class name: "+className + " " + th);
                    // Load failure is logged and reported as null, which leaves both method and
                    // constructor null.
                    return null;
                }
            }
            return targetClass;
        }
        
        /**
         * Lookup method in the class specified as input parameter
         * @param declaringClass Class in which the method is searched
         * @param joinPointHash Hashcode of method.
         * @return The specified methods or null if not found
         */
        private Method lookupMethod(Class declaringClass, int joinPointHash) {
            Method method;
            Method foundMethod = null;
            // Declared methods include private ones but not inherited ones; inherited members are
            // found by the recursion below.
            Method[] methods = declaringClass.getDeclaredMethods();
            
            for (int i = 0; i < methods.length; i++) {
                method = methods[i];
                // First hash match wins. The hash leaves out the return type, so methods that
                // differ only in return type hash the same and the first one in getDeclaredMethods
                // order is returned.
                if (calculateHash(method) == joinPointHash ) {
                    return method;
                }
            }
            //Look for method in implemented interfaces
            for (int i = 0; i < declaringClass.getInterfaces().length; i++) {
                foundMethod = lookupMethod(
                        declaringClass.getInterfaces()[i], joinPointHash);
                if (foundMethod != null) {
                    return foundMethod;
                }
            }
            //Look for method in superclass
            if (declaringClass.getSuperclass()!=null) {
                foundMethod = lookupMethod(declaringClass.getSuperclass(), joinPointHash);
            }
            return foundMethod; //not found
        }
        
        /**
         * Return constructor from given Class
         * @param declaringClass Class from from the constructor may be found
         * @param joinPointHash Hashcode of constructor.
         * @return Constructor in the class or null if not found
         */
        private Constructor lookupConstructor(Class declaringClass, int joinPointHash) {
            // Constructors are matched by the same kind of hash; if none matches here, the search
            // continues into the superclass, so a superclass constructor with the same parameter
            // list can be returned.
            for (int i = 0; i < declaringClass.getDeclaredConstructors().length; i++) {
                Constructor c = declaringClass.getDeclaredConstructors()[i];
                if (calculateHash(c)==joinPointHash) {
                    return c;
                }
            }
            if (declaringClass.getSuperclass()!=null) {
                return lookupConstructor(declaringClass.getSuperclass(), 
                        joinPointHash);
            }
            return null; //not found
                    
        }
        
        /**
         * Hash of a reflective method: start at 17, then for the name and for each parameter type
         * name in order, multiply by 37 and add that string's hashCode. Integer overflow simply
         * wraps. It must produce the same value as calculateMethodHash for the same member.
         */
        public static int calculateHash(Method method) {
            int hash = 17;
            hash = 37 * hash + method.getName().hashCode();
            for (int i = 0; i < method.getParameterTypes().length; i++) {
                Class type = method.getParameterTypes()[i];
                hash = 37 * hash + type.getName().hashCode();
            }
            return hash;
        }
        
       /**
        * Uses INIT_NAME instead of constructor.getName(), which returns the class name, so the
        * value equals calculateMethodHash("<init>", desc) for the same parameter list.
        */
       public static int calculateHash(Constructor constructor) {
            int hash = 17;
            hash = 37 * hash + INIT_NAME.hashCode();

            for (int i = 0; i < constructor.getParameterTypes().length; i++) {
                Class type = constructor.getParameterTypes()[i];
                hash = 37 * hash + type.getName().replace('/','.').hashCode();
            }
            return hash;
        }

        /**
         * Hash computed from the bytecode name and descriptor, designed to equal calculateHash of
         * the matching reflective member. For example, "foo" with "(ILjava/lang/String;)V" starts
         * at 17, becomes 37*17 + "foo".hashCode(), then folds in "int" and then
         * "java.lang.String", the same strings int.class.getName() and String.class.getName()
         * return.
         */
        public static int calculateMethodHash(String name, String desc) {
            int hash = 17;
            hash = 37 * hash + name.replace('/','.').hashCode();
            // ASM parses only the argument list; the return type after ')' never enters the hash.
            Type[] argumentTypes = Type.getArgumentTypes(desc);
            for (int i = 0; i < argumentTypes.length; i++) {
                hash = 37 * hash + convertTypeDescToReflectDesc(argumentTypes[i].getDescriptor()).hashCode();
            }
            return hash;
        }  
        
        /**
         * Turns one JVM type descriptor into the string Class.getName() gives for that type.
         * Arrays keep descriptor form, so "[Ljava/lang/String;" becomes "[Ljava.lang.String;"
         * after the final replace. Object types lose the L and ; so "Ljava/lang/String;" becomes
         * "java.lang.String". Primitive letters map to their keywords.
         */
        public static String convertTypeDescToReflectDesc(String typeDesc) {
            if (typeDesc == null) {
                // Null input passes through as null rather than throwing.
                return null;
            }
            String result = null;
            if (typeDesc.startsWith("[")) {
                result = typeDesc; //array starts with [
            } else if (typeDesc.startsWith("L") && typeDesc.endsWith(";")) {
                //drop L in front and ; in end if class type
                result = typeDesc.substring(1, typeDesc.length() - 1);
            } else if (typeDesc.equals("I")) {
                result = "int";
            } else if (typeDesc.equals("J")) {
                result = "long";
            } else if (typeDesc.equals("S")) {
                result = "short";
            } else if (typeDesc.equals("F")) {
                result = "float";
            } else if (typeDesc.equals("D")) {
                result = "double";
            } else if (typeDesc.equals("Z")) {
                result = "boolean";
            } else if (typeDesc.equals("C")) {
                result = "char";
            } else if (typeDesc.equals("B")) {
                result = "byte";
            } else {
                // Any other descriptor, "V" for instance, is rejected; argument lists in valid
                // descriptors never contain "V".
                throw new RuntimeException("unknown primitive type " + typeDesc);
            }
            //always use . as separator in the name
            return result.replace('/', '.');
         }        
        
    }

    /**
     * Adds runtime arguments and a return value to a copy of another join point's static data;
     * getDelegate returns the wrapped original.
     */
    private static class PlaceholderDynamicJoinPoint extends PlaceholderJoinPoint implements DynamicJoinPoint {
        private JoinPoint jp;
        private Object [] placeHolderArgs;
        private Object placeHolderReturnValue;
        
        PlaceholderDynamicJoinPoint(JoinPoint jp, Object [] args, Object retval) {
            // The static fields are copied out of jp through its getters, so jp must be non-null
            // here.
            super(null,
                    jp.getSourceFile(), 
                    jp.getClassName(), 
                    jp.getMethodName(), 
                    jp.getMethodDescriptor(), 
                    jp.getLineNumber(),
                    jp.getCallerClassName(),
                    jp.getCallerMethodName(),
                    jp.getCallerMethodDescriptor(),
                    jp.getPointcutHandlingInfoMap(), jp.isStatic());
            this.jp = jp;
            placeHolderArgs = args;
            placeHolderReturnValue = retval;
        }
        
        /**
         * Returns the array passed to the constructor as is, not a copy.
         */
        public Object [] getArguments()   {
            return placeHolderArgs;
        }
        
        public JoinPoint getDelegate() {
            return jp;
        }
        
        public Object getReturnValue() {
            return placeHolderReturnValue;
        }

        /**
         * Fixed answers: this join point never reports gathered values.
         */
        public boolean isReturnGathered() {
            return false;
        }

        public GatheredArgument[] getGatheredArguments() {
            return null;
        }
        
        /**
         * String concatenation delegates to the wrapped join point's toString.
         */
        public String toString() {
            return ""+jp;
        }
    }
    
    /**
     * Plain value holder for per-pointcut handling data, stored as given.
     */
    private static class PlaceholderPointcutHandlingInfo implements PointcutHandlingInfo {
        private ValueHandlingInfo classValueHandlingInfo;
        private ValueHandlingInfo returnValueHandlingInfo;
        private ValueHandlingInfo[] argumentValueHandlingInfo;
        
        public PlaceholderPointcutHandlingInfo (ValueHandlingInfo classValueHandlingInfo, ValueHandlingInfo returnValueHandlingInfo, ValueHandlingInfo [] argumentValueHandlingInfo) {
            this.classValueHandlingInfo = classValueHandlingInfo;
            this.returnValueHandlingInfo = returnValueHandlingInfo;
            this.argumentValueHandlingInfo = argumentValueHandlingInfo;
        }

        public ValueHandlingInfo[] getArgumentValueHandlingInfo() {
            return argumentValueHandlingInfo;
        }
        
        public ValueHandlingInfo getClassValueHandlingInfo() {
            return classValueHandlingInfo;
        }
        
        public ValueHandlingInfo getReturnValueHandlingInfo() {
            return returnValueHandlingInfo;
        }
        
    }
    
    /**
     * Plain value holder for how one value is named, rendered, gathered and treated as sensitive.
     */
    private static class PlaceholderValueHandlingInfo implements ValueHandlingInfo {
        private String name;
        private String rendererClassName;
        private boolean sensitive;
        private boolean gathered;

        public PlaceholderValueHandlingInfo (String name, String rendererClassName, boolean sensitive, boolean gathered) {
            this.name = name;
            this.rendererClassName = rendererClassName;
            this.sensitive = sensitive;
            this.gathered = gathered;
        }
        
        public String getName() {
            return name;
        }
        
        public String getRendererClassName() {
            return rendererClassName;
        }
        
        public boolean isGathered() {
            return gathered;
        }
        
        public boolean isSensitive() {
            return sensitive;
        }
        
    }    

    /**
     * No-op action placed on a monitor until the real action is loaded. Its identity, not its
     * behavior, matters: isActionLoaded treats a monitor still holding the shared instance as
     * having no action yet.
     */
    public static class DummyAction extends APMAroundAction {

        @Override
        public void preProcess(LocalHolder lh, APMActionState state) {
        }
        
        @Override
        public void postProcess(LocalHolder lh, APMActionState state, Throwable th) {
        }
    }  

    /******************************** PUBLIC METHODS *****************************/
    /**
     *  Return instance of SimpleDelegatingMonitor.
     */
    public static DiagnosticMonitor getMonitor(final ClassLoader loader, 
                                               final String className, final String type) {
        // Every monitor built here starts with exactly one action. excludeFlowWithin monitors get
        // the shared excludeCallAction, which is final for them, and all others get the
        // placeholder that loadActionClass later swaps out.
        DelegatingMonitor monitor = new SimpleDelegatingMonitor(loader, className, type);
        try {
            DiagnosticAction action;

            // Exact, case-sensitive match on the type string.
            if (EXCLUDE_FLOW_WITHIN_ACTION_NAME.equals(type)) {
                action = excludeCallAction;
            } else {
                action = _dummyAction;
            }
            // addAction declares checked exceptions, so it is wrapped; if it fails, the monitor is
            // still returned, just with an empty slot.
            monitor.addAction(action);
        } catch (Throwable th) {
            AgentLogger.getInstance().log(Level.WARNING, " Failed to add action to monitor ["+monitor.getType()+"] "+th);
        }
        return monitor;
    }

    public static DiagnosticMonitor getMonitor(Class clz, String type) {
        // Same action assignment as the ClassLoader variant above, but the monitor is built from
        // the type alone.
        DelegatingMonitor monitor = new PlaceholderDelegatingMonitor(type);
        try {
            DiagnosticAction action;

            if (EXCLUDE_FLOW_WITHIN_ACTION_NAME.equals(type)) {
                action = excludeCallAction;
            } else {
                action = _dummyAction;
            }
            monitor.addAction(action);
        } catch (Throwable th) {
            AgentLogger.getInstance().log(Level.WARNING, " Failed to add action to monitor ["+monitor.getType()+"] "+th);
        }
        return monitor;
    }

    /**
     * @return Instance of SimpleJoinPoint initialized with the collected data.
     */
    public static JoinPoint createJoinPoint(ClassLoader loader, 
                                            String source, String className,
                                            String methodName, String methodDesc, int lineNum, 
                                            String callerClassName, String callerMethodName,
                                            String callerMethodDesc, Map<String,PointcutHandlingInfo> pointcutHandlingInfoMap, 
                                            boolean isStatic)  {
        // Stores the data only; no reflection happens.
        return new SimpleJoinPoint(loader, source, className, methodName, methodDesc, 
                                   lineNum, callerClassName, callerMethodName,
                                   callerMethodDesc, pointcutHandlingInfoMap, isStatic);
    }
    
    
    /**
     * @return Instance of PlaceholderJoinPoint initialized with the collected data.
     */
    public static JoinPoint createJoinPoint(Class joinpointClass,
                                            String source, String className,
                                            String methodName, String methodDesc, int lineNum, 
                                            String callerClassName, String callerMethodName,
                                            String callerMethodDesc, Map<String,PointcutHandlingInfo> pointcutHandlingInfoMap, 
                                            boolean isStatic)  {
        // Unlike the ClassLoader variant, this resolves the target class and member eagerly inside
        // the constructor, so class loading and reflection happen at creation time.
        return new PlaceholderJoinPoint(joinpointClass, source, className, methodName, methodDesc, 
                                   lineNum, callerClassName, callerMethodName,
                                   callerMethodDesc, pointcutHandlingInfoMap, isStatic);
    }

    
    /**
     * Intentionally empty: this support class builds no dynamic join point.
     */
    public static void createDynamicJoinPoint(LocalHolder lh)  {
        // Do nothing
    }

    /**
     * Combines the join point's toString with the monitor type, which is also the action class
     * name.
     */
    private static String getStaticJPInfo(LocalHolder holder, MonitorLocalHolder monHolder) {
        return holder.jp.toString()+" Action: "+getActionClassName(monHolder.monitor);
    }
    
    /**
     * Records the throwable only when action executions are not suspended, so throwables raised
     * inside the agent's own action code are not stored.
     */
    public static void catchThrowable(Throwable th) {
        boolean reportThrowable = !excludeCallAction.actionExecutionsSuspended();

        if (dumpWLDFSupportInfo) AgentLogger.getInstance().info(
                "Application caught throwable: %s , ,reported by observer: %s", th, reportThrowable);
        
        if (reportThrowable) {
            // Suspends while storing, and resumes in finally even if storing fails, so the flag
            // ends up as it was before the call.
            try {
                excludeCallAction.suspendActionExecutions();
                ut_latestMonitoredThrowable = th;
            } catch (Throwable throwableProcessingProblem) {
                AgentLogger.getInstance().logException("Processing of throwable %s failed", throwableProcessingProblem, th);
             } finally {
                excludeCallAction.resumeActionExecutions();
              }
        }
    }
    
    
    /** Stateless monitor execution **/
    public static void process(LocalHolder holder) throws Throwable {
        // The holder keeps one MonitorLocalHolder per monitor attached to the join point;
        // monitorIndex selects the monitor now executing.
        MonitorLocalHolder monHolder = holder.monitorHolder[holder.monitorIndex];
        if (dumpWLDFSupportInfo) AgentLogger.getInstance().info("APMInstrumentationSupport process called for: %s", getStaticJPInfo(holder, monHolder));
        
        DiagnosticAction action = null;
        // Work is skipped in any of three cases: an action is already running or an exclusion is
        // active, the agent is not instrumenting, or the Throttler says to drop this execution.
        if (excludeCallAction.actionExecutionsSuspended() ||
            !JvmdInstrumentationAgentApi.getInstance().isInstrumenting() ||
            Throttler.getInstance().isIgnored()) {

            // The skip is still counted, with false, so the Throttler sees every pointcut hit.
            Throttler.getInstance().logPointcutMonitored(false);
            if (dumpWLDFSupportInfo) AgentLogger.getInstance().log(Level.INFO,
                    "ignoring this execution of %s because it was either triggered from our actions, "+
                    "or from a method that was explicitly excluded via the 'excludeFlowWithin' property. "+
                    "Action class for this execution: %s",  getStaticJPInfo(holder, monHolder), getActionClassName(monHolder.monitor));
        } else {

            Throttler.getInstance().logPointcutMonitored(true);
            // Loads the real action on first use; returns null if loading failed.
            action = loadActionClass(holder, monHolder);
            if (action != null) {
                try {
                    // Suspends first, so any instrumented code the action reaches is skipped by
                    // the check above instead of running actions recursively.
                    excludeCallAction.suspendActionExecutions();
                    // A monitor used on this stateless path must hold an APMStatelessAction; a
                    // ClassCastException here is caught and logged like any other action failure.
                    APMStatelessAction statelessAction = (APMStatelessAction) action;
                    if (dumpWLDFSupportInfo) ActionUtils.dumpRuntimeInfo(holder, "process");
                    
                    // Failures thrown by the action are logged below and not rethrown to the
                    // instrumented application.
                    statelessAction.process(holder);
                } catch (Throwable th) {
                    AgentLogger.getInstance().logException("Action [%s] failed for monitor [%s]", 
                                                                th, getActionClassName(action), monHolder.monitor.getType());
                } finally {
                    // Always resumed, even after a failure, so one broken action does not silence
                    // every later execution.
                    excludeCallAction.resumeActionExecutions();
                }
            } else {
                // Reached when loadActionClass could not build the action; the failure itself was
                // already logged there.
                AgentLogger.getInstance().severe("No action found for monitor [%s].", monHolder.monitor.getType());
            }
        }
    }
    

    /** Stateful monitor execution **/
    
    public static void preProcess(LocalHolder holder) throws Throwable {
        DiagnosticAction action = null;
        // Same monitor slot selection as in process.
        MonitorLocalHolder monHolder = holder.monitorHolder[holder.monitorIndex];
        if (dumpWLDFSupportInfo) AgentLogger.getInstance().info("APMInstrumentationSupport preProcess called for: %s", getStaticJPInfo(holder, monHolder));

        
        // Same three skip conditions as in process.
        if (excludeCallAction.actionExecutionsSuspended() ||
            !JvmdInstrumentationAgentApi.getInstance().isInstrumenting() ||
            Throttler.getInstance().isIgnored()) {
            Throttler.getInstance().logPointcutMonitored(false);
            if (dumpWLDFSupportInfo) AgentLogger.getInstance().info(
                    "Ignoring this execution of %s because it was either triggered from our actions, "+
                    "or from a method that was explicitly excluded via the 'excludeFlowWithin' property "+
                    "or Throttler decided not to process this execution. "+
                    "Action class for this execution: %s",  getStaticJPInfo(holder, monHolder), getActionClassName(monHolder.monitor));
            
        } else {
            // Counts this execution as monitored before the action is loaded or run.
            Throttler.getInstance().logPointcutMonitored(true);
            // Same first-use loading path as process; a null result means loading failed and was
            // logged.
            action = loadActionClass(holder, monHolder);
            if (action != null) {
                try {
                    // Suspends before touching state, so instrumented code reached during setup or
                    // preProcess is skipped.
                    excludeCallAction.suspendActionExecutions();
                    // Stateful path: the loaded action must be an APMAroundAction; a failing cast
                    // is caught and logged.
                    APMAroundAction aroundAction = (APMAroundAction) action;
                    if (dumpWLDFSupportInfo) ActionUtils.dumpRuntimeInfo(holder, "preProcess");
                    
                    // applyActionStates, inherited from the base class, is called before states[0]
                    // is read and cast below.
                    applyActionStates(holder);             
                    // The monitor holds a single action state
                    APMActionState actionState = (APMActionState)monHolder.states[0];
                    // Make monitor parameters available to the action
                    actionState.args = holder.args;

                    // The state object passed here is the same one postProcess later reads from
                    // monHolder.states[0].
                    aroundAction.preProcess(holder, actionState);
                } catch (Throwable th) {
                    AgentLogger.getInstance().logException("Action [%s] failed for monitor[%s]", 
                                                                th, getActionClassName(action), monHolder.monitor.getType());
                } finally {
                    // For an exclusion action the suspension is left in place after preProcess, so
                    // instrumented calls nested inside the excluded method see it and are skipped;
                    // postProcess for that monitor resumes in its finally block.
                    if (!(action instanceof ExcludeFlowWithinAction)) {
                        //an excludeFlowWithin action leaves action executions suspended
                        excludeCallAction.resumeActionExecutions();
                    }
                }
            } else {
                // The load failure itself was already logged inside loadActionClass.
                AgentLogger.getInstance().severe("No action found for monitor [%s]", monHolder.monitor.getType());
            }
        }    
    }
    
    /**
     * Does not re-check the skip conditions used by preProcess; whether the action runs depends
     * only on a loaded action being found and on monHolder.states being non-null.
     */
    public static void postProcess(LocalHolder holder) throws Throwable {
        APMActionState actionState = null;
        DiagnosticAction action = null;
        MonitorLocalHolder monHolder = holder.monitorHolder[holder.monitorIndex];
        if (dumpWLDFSupportInfo) AgentLogger.getInstance().info("APMInstrumentationSupport postProcess called for: %s", getStaticJPInfo(holder, monHolder));
        // Actions as recorded on the per-execution holder are tried first.
        DiagnosticAction [] actions = monHolder.actions;
        
        // If the holder has no real action, slot 0 of the monitor's own array is used, which
        // loadActionClass fills in preProcess.
        if (!isActionLoaded(actions)) {
            // Fall back to the action registered on the monitor itself
            actions = ((DelegatingMonitor)monHolder.monitor).getActions();
        }
        // Only a real action counts; a monitor still holding the placeholder falls through to the
        // error branch.
        if (isActionLoaded(actions)) {
            action = actions[0];    
            
            // A null states array is treated as a skipped execution and is only logged when
            // debugging is on.
            if (monHolder.states != null) {
                // The monitor holds a single action state
                try {
                    // Suspends during postProcess so the action's own instrumented calls are
                    // skipped, and resumes in finally; for exclusion monitors this resume ends the
                    // suspension that preProcess left open.
                    excludeCallAction.suspendActionExecutions();
                    APMAroundAction aroundAction = (APMAroundAction) action;
                    if (dumpWLDFSupportInfo) ActionUtils.dumpRuntimeInfo(holder, "postProcess");
                    
                    actionState = (APMActionState)monHolder.states[0];
                    
                    // holder.th is passed through as the throwable reported for this execution.
                    aroundAction.postProcess(holder, actionState, holder.th);
                } catch (Throwable th) {
                    AgentLogger.getInstance().logException("Action [%s] failed for monitor [%s]", th, getActionClassName(action), monHolder.monitor.getType());
                } finally {
                    excludeCallAction.resumeActionExecutions();
                }
            } else {
                if (dumpWLDFSupportInfo) AgentLogger.getInstance().info(
                        "Ignoring this execution of %s because it was either triggered from our actions, "+
                        "or from a method that was explicitly excluded via the 'excludeFlowWithin' property, "+
                        "or this is an excludeFlowWith action and this is an inner exclude. "+
                        "Action class for this execution: %s", getStaticJPInfo(holder, monHolder), getActionClassName(action));
            }
        } else {
            // The error is logged only when nothing suspended actions and instrumentation is on,
            // so executions skipped on purpose do not log.
            if (!excludeCallAction.actionExecutionsSuspended() &&
                JvmdInstrumentationAgentApi.getInstance().isInstrumenting()) {
                AgentLogger.getInstance().severe("No action found for monitor [%s]", monHolder.monitor.getType());
            }
        }
    }
    
    /**
     * Null-safe: returns null for a missing action instead of throwing.
     */
    private static String getActionClassName(DiagnosticAction action) {
        String actionName = null;
        if (action != null) {
            actionName = action.getClass().getName();
        }
        return actionName;
    }
    
    /**
     * Used in log messages and in loadActionClass, where this string becomes the class name passed
     * to Class.forName.
     */
    private static String getActionClassName(DiagnosticMonitor monitor) {
        //the monitor type is the action class name
        return monitor.getType();
    }
    
    /**
     * Returns the monitor's real action, creating it on first call. Locking on the monitor ensures
     * one thread loads while the others wait and then find slot 0 filled.
     */
    private static DiagnosticAction loadActionClass(LocalHolder holder, MonitorLocalHolder monHolder) throws Throwable {
        DiagnosticMonitor monitor = monHolder.monitor;
        DiagnosticAction action = null;
        synchronized(monitor) {
            DiagnosticAction [] actions = ((DelegatingMonitor)monitor).getActions();
            // Monitors that already hold a real action, including every excludeFlowWithin monitor
            // with its shared action, return it without any loading.
            if (isActionLoaded(actions)) {
                action = actions[0];
            } else {
                try {
                    // The class loader of the instrumented code, as determined by ActionUtils; it
                    // becomes the parent of the action loader, so action classes can see
                    // application classes.
                    ClassLoader loader = ActionUtils.getJoinpointClassLoader(holder);
                    if (dumpWLDFSupportInfo) AgentLogger.getInstance().info("Application classloader for: %s is %s", 
                            holder.jp.getClassName(), getClassloaderInfo(loader));
            
                    String actionClassName = getActionClassName(monitor);
                    
                    ActionClassLoader agentLoader = null;
                    // At most one ActionClassLoader is built per application loader, so each
                    // action class is defined once per application loader. HashMap accepts a null
                    // key, so a null loader gets its own entry too.
                    synchronized (_agentClassLoaders) {
                        // Look for the for these action classes in a classloader that has
                        // our jar and the app classloader as parent.
                        agentLoader = (ActionClassLoader)_agentClassLoaders.get(loader);
                        if (agentLoader == null) {
                            // Searches jvmd.jar with the application loader as parent.
                            agentLoader = new ActionClassLoader(_wldfJarURLs, loader);
                            _agentClassLoaders.put(loader, agentLoader); 
                            if (dumpWLDFSupportInfo) AgentLogger.getInstance().info(
                                    "Loading [%s]] using (just created) WLDF loader %s", 
                                    actionClassName, getClassloaderInfo(agentLoader)); 
                        } else {
                            if (dumpWLDFSupportInfo) AgentLogger.getInstance().info(
                                    "Loading [%s]] using (previously created) WLDF loader %s", 
                                    actionClassName, getClassloaderInfo(agentLoader)); 
                        }
                    }
                    // Initializes the class and builds it through its public no-argument
                    // constructor. removeAction has to come before addAction: addAction ignores a
                    // new action while the slot is occupied.
                    action = (DiagnosticAction)Class.forName(actionClassName, true, agentLoader).newInstance();
                    ((DelegatingMonitor)monitor).removeAction(_dummyAction);
                    ((DelegatingMonitor)monitor).addAction(action);
                } catch (Throwable th) {
                     // On failure the placeholder normally stays in place, so the next execution
                     // tries the load again and logs again; the method then returns null unless
                     // the action had already been built.
                     AgentLogger.getInstance().logException(
                            "Failed to initialize action for monitor [%s] . Make sure these action classes are in the lib/jvmd.jar", 
                            th, monitor.getType());
                }
            }
        }
        return action;
    }
    
    /**
     * Formats a loader and its parent for debug logs, printing "null" for either one that is
     * missing.
     */
    private static String getClassloaderInfo(ClassLoader loader) {
        ClassLoader parent = loader != null ? loader.getParent() : null;
        return (loader ==null ? "null" : loader.toString()) +
               " parent = "+(parent == null ? "null" : parent.toString());
    }

    /**
     * True only for a non-empty array whose first slot holds something other than the placeholder.
     * For example, {_dummyAction} gives false, {excludeCallAction} gives true, and a cleared slot
     * {null} also gives true.
     */
    private static boolean isActionLoaded(DiagnosticAction [] actions) {
        return (actions != null) &&
               (actions.length>0) &&
                // A monitor still holding _dummyAction has no real action loaded
               (actions[0] != _dummyAction) ;
    }
    
    /************************  Not used ******************/
    
    public static PointcutHandlingInfo createPointcutHandlingInfo(ValueHandlingInfo classValueHandlingInfo, ValueHandlingInfo returnValueHandlingInfo, ValueHandlingInfo[] argumentValueHandlingInfo) {
        // Not expected to be used.
        return null;
    }

    public static ValueHandlingInfo createValueHandlingInfo(String name, String rendererClassName, boolean sensitive, boolean gathered) {
        // Not expected to be used.
        return null;
    }

    public static Map makeMap(String[] names, PointcutHandlingInfo[] infos) {
        // Not expected to be used.
        return null;
    }

    /******************************** Delegates to InstrumentationSupport *****************************/

    public static Object[] toSensitive(final Object[] args) {
        // Delegates directly to InstrumentationSupport, so sensitive-value handling matches that
        // class.
        return InstrumentationSupport.toSensitive(args);
    }

    /**
     * Delegates directly; the int overload passes only a count to InstrumentationSupport.
     */
    public static Object[] toSensitive(final int n) {
        return InstrumentationSupport.toSensitive(n);
    }

    /**
     * Delegates directly, so this answers the same way InstrumentationSupport does for arrays
     * built by toSensitive.
     */
    public static boolean isSensitiveArray(final Object[] actual) {
        return InstrumentationSupport.isSensitiveArray(actual);
    }
}
