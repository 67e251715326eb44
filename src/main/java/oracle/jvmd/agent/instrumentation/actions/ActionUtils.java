/*
 * Static helpers that read the captured call data of a LocalHolder for the action classes: the
 * receiver, the parameters, parameter types and join point classes. The captured args array holds
 * the receiver at index 0 for instance methods and only the parameters for static methods, so each
 * accessor checks jp.isStatic() to shift indexes. The class, method and constructor lookups cast
 * targetHolder.jp to join point types from APMInstrumentationSupport. dumpRuntimeInfo combines
 * these helpers into one log entry.
 */
package oracle.jvmd.agent.instrumentation.actions;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.APMInstrumentationSupport;

public class ActionUtils {
    /**
     * Returns args[0] only for instance join points; static join points, a null array and an empty
     * array all give null.
     */
    public static Object getThis(LocalHolder targetHolder, Object[] args) {
        if (targetHolder.jp.isStatic() || (args == null) || (args.length <= 0)) {
            return null;
        }

        return args[0];
    }

    /**
     * Maps a 0-based parameter index onto the args array; for an instance method foo(a, b) args is
     * [this, a, b], so index 1 reads args[2] (b), while index 2 fails the bound check (2 >= 3 - 1)
     * and returns null.
     */
    public static Object getParam(LocalHolder targetHolder, Object[] args, int argIndex) {
        if (targetHolder.jp.isStatic()) {
            if ((args == null) || (argIndex >= args.length)) {
                return null;
            }

            return args[argIndex];
        }

        // for instance methods args[0] holds 'this'
        if ((args == null) || (argIndex >= (args.length - 1))) {
            return null;
        }

        return args[(argIndex + 1)];
    }

    /**
     * Counts parameters without the receiver: args of length 3 gives 3 for a static join point and
     * 2 for an instance one; null args gives 0.
     */
    public static int getParamCount(LocalHolder targetHolder, Object[] args) {
        int paramCount = 0;
        if (args != null) {
            if (targetHolder.jp.isStatic()) {
                paramCount = args.length;
            } else {
                paramCount = args.length - 1;
            }
        }
        return paramCount;
    }

    /**
     * For instance join points, returns a new array without the receiver, so [this, a, b] becomes
     * [a, b]; for static join points or an empty array, targetHolder.args itself is returned.
     */
    public static Object[] getParams(LocalHolder targetHolder) {
        Object[] args = targetHolder.args;
        
        if (args == null) {
            return null;
        }
        
        if ((args.length > 0) && !targetHolder.jp.isStatic()) {
            Object[] newArgs = new Object[args.length - 1];
            System.arraycopy(args, 1, newArgs, 0, args.length - 1);
            return newArgs;
        }
        return args;
    }

    public static ClassLoader getJoinpointClassLoader(LocalHolder targetHolder) {
        // The cast throws ClassCastException when jp is not a SimpleJoinPoint; the same holds for
        // the PlaceholderJoinPoint casts below.
        return ((APMInstrumentationSupport.SimpleJoinPoint) targetHolder.jp).getClassLoader();
    }

    public static Class getJoinpointClass(LocalHolder targetHolder) {
        return ((APMInstrumentationSupport.PlaceholderJoinPoint) targetHolder.jp).getJoinpointClass();
    }

    public static Class getTargetClass(LocalHolder targetHolder) {
        return ((APMInstrumentationSupport.PlaceholderJoinPoint) targetHolder.jp).getTargetClass();
    }

    public static Method getMethod(LocalHolder targetHolder) {
        return ((APMInstrumentationSupport.PlaceholderJoinPoint) targetHolder.jp).getMethod();
    }

    public static Constructor getConstructor(LocalHolder targetHolder) {
        return ((APMInstrumentationSupport.PlaceholderJoinPoint) targetHolder.jp).getConstructor();
    }

    /**
     * Prefers the Method of the join point and falls back to its Constructor; returns null when
     * neither is set.
     */
    public static Class[] getParameterTypes(LocalHolder targetHolder) {
        if (getMethod(targetHolder) != null) {
            return getMethod(targetHolder).getParameterTypes();
        }
        if (getConstructor(targetHolder) != null) {
            return getConstructor(targetHolder).getParameterTypes();
        }

        return null;
    }

    public static void dumpRuntimeInfo(LocalHolder targetHolder, String callType) {
        // Throwable is caught because toString() of captured user objects can throw, and tracing
        // must not break the instrumented call; failures are only logged.
        try {
            String lineSep = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();
            sb.append(callType).append(" - ");
            Object thisObj = getThis(targetHolder, targetHolder.args);
            if (thisObj != null) {
                sb.append("'this' type: ").append(thisObj.getClass().getName()).append(" ,value: ")
                        .append(thisObj.toString()).append(lineSep);
            }
            Object[] args = getParams(targetHolder);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    sb.append("arg ").append(i).append(" type: ").append(args[i] == null ? "null" : args[i].getClass().getName())
                            .append(" , value: ").append(args[i] == null ? "null" : args[i].toString()).append(lineSep);
                }
            }

            // The return value is appended only when it is non-null, so a null result and a void
            // method produce the same output.
            Object retval = targetHolder.ret;
            if (retval != null) {
                sb.append("return value: ").append(retval.toString()).append(lineSep);

            }
            AgentLogger.getInstance().info(sb.toString());
            
        } catch (Throwable th) {
        	AgentLogger.getInstance().logException(" Tracing failed ", th);
        }
    }
}
