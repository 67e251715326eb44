package com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base;

import com.oracle.jvmd.repackaged.instrumentor.debug.DebugLogger;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.DiagnosticMonitor;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.InstrumentationException;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.JoinPoint;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.MonitorLocalHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/**
 * Weaves the monitors of its specifications into class bytes. Woven code adds no member to the
 * class: it asks this class for a fresh LocalHolder by a constant join point index, so the same
 * code serves class loading and retransformation, and calls the support class's preProcess,
 * postProcess or process with it.
 */
public class InstrumentorEngineBase implements InstrumentationEngineConstants, Opcodes {
  private static final String HOLDER = "com/oracle/jvmd/repackaged/instrumentor/instrumentation/LocalHolder";
  private static final String ENGINE = "com/oracle/jvmd/repackaged/instrumentor/instrumentation/engine/base/InstrumentorEngineBase";
  private static final String HOLDER_CALL = "(L" + HOLDER + ";)V";

  private final String name;
  private final MonitorSpecificationBase[] specs;
  private final String supportClassName;

  public InstrumentorEngineBase(String name, MonitorSpecificationBase[] specs, Properties settings) {
    this.name = name;
    List<MonitorSpecificationBase> given = new ArrayList<MonitorSpecificationBase>();
    if (specs != null) {
      for (MonitorSpecificationBase spec : specs) {
        if (spec != null) {
          given.add(spec);
        }
      }
    }
    this.specs = given.toArray(new MonitorSpecificationBase[given.size()]);
    this.supportClassName = settings.getProperty("SupportClassName");
    if (supportClassName == null) {
      throw new IllegalArgumentException("No SupportClassName setting for engine " + name);
    }
  }

  /** The woven bytes, or null when no monitor applies to the class. */
  public byte[] instrumentClass(ClassLoader loader, String className, byte[] bytes) {
    ClassReader reader = new ClassReader(bytes);
    ClassNode cn = new ClassNode();
    reader.accept(cn, ClassReader.SKIP_FRAMES);
    ClassHierarchy hierarchy = new ClassHierarchy(loader, reader);
    List<Match> matches = match(cn, hierarchy);
    if (matches.isEmpty()) {
      return null;
    }
    for (Match match : matches) {
      if (match.call == null) {
        weaveExecution(loader, cn, match.method, match.monitors);
      } else {
        weaveCall(loader, cn, match.method, match.call, match.monitors);
      }
    }
    int flags = (cn.version & 0xFFFF) >= V1_6 ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS;
    ClassWriter writer = hierarchy.writer(flags);
    cn.accept(writer);
    DebugLogger.getDefaultDebugLoggerRepository().getLogger().fine(name + " wove " + cn.name + " at " + matches.size() + " join points");
    return writer.toByteArray();
  }

  public boolean wouldClassBeInstrumented(Class clazz) throws InstrumentationException {
    return wouldClassBeInstrumented(clazz.getClassLoader(), clazz.getName());
  }

  public boolean wouldClassBeInstrumented(ClassLoader loader, String className) throws InstrumentationException {
    byte[] bytes;
    try {
      bytes = ClassHierarchy.readClass(loader, className.replace('.', '/'));
    } catch (IOException e) {
      throw new InstrumentationException("Cannot read class file of " + className + ": " + e);
    }
    if (bytes == null) {
      throw new InstrumentationException("No class file found for " + className);
    }
    ClassReader reader = new ClassReader(bytes);
    ClassNode cn = new ClassNode();
    reader.accept(cn, ClassReader.SKIP_FRAMES);
    return !match(cn, new ClassHierarchy(loader, reader)).isEmpty();
  }

  /************************ Matching ************************/

  private static class Match {
    final MethodNode method;
    final MethodInsnNode call;
    final int[] monitors;

    Match(MethodNode method, MethodInsnNode call, int[] monitors) {
      this.method = method;
      this.call = call;
      this.monitors = monitors;
    }
  }

  /** Call sites first, then the execution of their method, so that the latter wraps the former. */
  private List<Match> match(ClassNode cn, ClassHierarchy hierarchy) {
    List<Match> matches = new ArrayList<Match>();
    List<Integer> allowed = new ArrayList<Integer>();
    for (int i = 0; i < specs.length; i++) {
      if (specs[i].allows(cn.name.replace('/', '.'))) {
        allowed.add(i);
      }
    }
    if (allowed.isEmpty() || (cn.access & ACC_MODULE) != 0) {
      return matches;
    }
    for (MethodNode m : cn.methods) {
      if ((m.access & (ACC_ABSTRACT | ACC_NATIVE | ACC_BRIDGE | ACC_SYNTHETIC)) != 0 || m.instructions.size() == 0
          || m.name.equals("<clinit>")) {
        continue;
      }
      AbstractInsnNode superCall = m.name.equals("<init>") ? superCall(m) : null;
      if (m.name.equals("<init>") && superCall == null) {
        continue;
      }
      boolean afterSuperCall = superCall == null;
      for (AbstractInsnNode insn : m.instructions.toArray()) {
        if (insn instanceof MethodInsnNode && afterSuperCall && insn.getOpcode() != INVOKESPECIAL) {
          MethodInsnNode mi = (MethodInsnNode) insn;
          int[] monitors = matching(allowed, true, mi.owner, mi.name, mi.desc, hierarchy);
          if (monitors.length > 0) {
            matches.add(new Match(m, mi, monitors));
          }
        }
        afterSuperCall |= insn == superCall;
      }
      int[] monitors = matching(allowed, false, cn.name, m.name, m.desc, hierarchy);
      if (monitors.length > 0) {
        matches.add(new Match(m, null, monitors));
      }
    }
    return matches;
  }

  private int[] matching(List<Integer> allowed, boolean call, String owner, String method, String desc, ClassHierarchy hierarchy) {
    int[] result = new int[allowed.size()];
    int count = 0;
    String returnType = Type.getReturnType(desc).getClassName();
    for (int i : allowed) {
      for (PointcutExpression.Term term : specs[i].pointcut.terms) {
        if (term.call == call && term.method.matcher(method).matches() && term.returnType.matcher(returnType).matches()
            && classMatches(term, owner, hierarchy)) {
          result[count++] = i;
          break;
        }
      }
    }
    return Arrays.copyOf(result, count);
  }

  private static boolean classMatches(PointcutExpression.Term term, String owner, ClassHierarchy hierarchy) {
    if (term.classPattern.matcher(owner.replace('/', '.')).matches()) {
      return true;
    }
    if (term.subtypes) {
      for (String type : hierarchy.supertypes(owner)) {
        if (term.classPattern.matcher(type.replace('/', '.')).matches()) {
          return true;
        }
      }
    }
    return false;
  }

  /** The constructor's call of its super or this constructor: the first one not paired with a NEW. */
  private static AbstractInsnNode superCall(MethodNode m) {
    int pendingNew = 0;
    for (AbstractInsnNode insn : m.instructions.toArray()) {
      if (insn.getOpcode() == NEW) {
        pendingNew++;
      } else if (insn.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) insn).name.equals("<init>")) {
        if (pendingNew == 0) {
          return insn;
        }
        pendingNew--;
      }
    }
    return null;
  }

  /************************ Weaving ************************/

  private void weaveExecution(ClassLoader loader, ClassNode cn, MethodNode m, int[] monitors) {
    boolean isStatic = (m.access & ACC_STATIC) != 0;
    int line = 0;
    for (AbstractInsnNode insn : m.instructions.toArray()) {
      if (insn instanceof LineNumberNode) {
        line = ((LineNumberNode) insn).line;
        break;
      }
    }
    int site = register(loader, cn.sourceFile, cn.name, m.name, m.desc, line, "", "", "", isStatic, monitors);
    int holder = m.maxLocals;
    int thrown = holder + 1;
    m.maxLocals += 2;

    Type[] args = Type.getArgumentTypes(m.desc);
    int[] argVars = new int[args.length];
    int var = isStatic ? 0 : 1;
    for (int i = 0; i < args.length; i++) {
      argVars[i] = var;
      var += args[i].getSize();
    }
    InsnList entry = new InsnList();
    newHolder(entry, site, isStatic ? -1 : 0, args, argVars, holder);
    callMonitors(entry, holder, monitors, true);
    LabelNode start = new LabelNode();
    entry.add(start);

    Type returnType = Type.getReturnType(m.desc);
    for (AbstractInsnNode insn : m.instructions.toArray()) {
      if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN) {
        InsnList exit = new InsnList();
        keepReturnValue(exit, returnType, holder);
        callMonitors(exit, holder, monitors, false);
        m.instructions.insertBefore(insn, exit);
      }
    }
    if (m.name.equals("<init>")) {
      m.instructions.insert(superCall(m), entry);
    } else {
      m.instructions.insert(entry);
    }
    LabelNode end = new LabelNode();
    LabelNode handler = new LabelNode();
    m.instructions.add(end);
    m.instructions.add(handler);
    m.instructions.add(rethrow(holder, thrown, monitors));
    m.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
  }

  private void weaveCall(ClassLoader loader, ClassNode cn, MethodNode m, MethodInsnNode call, int[] monitors) {
    boolean isStatic = call.getOpcode() == INVOKESTATIC;
    int line = 0;
    for (AbstractInsnNode insn = call; insn != null; insn = insn.getPrevious()) {
      if (insn instanceof LineNumberNode) {
        line = ((LineNumberNode) insn).line;
        break;
      }
    }
    int site = register(loader, cn.sourceFile, call.owner, call.name, call.desc, line,
        cn.name.replace('/', '.'), m.name, m.desc, isStatic, monitors);
    Type[] args = Type.getArgumentTypes(call.desc);
    int next = m.maxLocals;
    int target = isStatic ? -1 : next++;
    int[] argVars = new int[args.length];
    for (int i = 0; i < args.length; i++) {
      argVars[i] = next;
      next += args[i].getSize();
    }
    int holder = next++;
    int thrown = next++;
    m.maxLocals = next;

    InsnList before = new InsnList();
    for (int i = args.length - 1; i >= 0; i--) {
      before.add(new VarInsnNode(args[i].getOpcode(ISTORE), argVars[i]));
    }
    if (!isStatic) {
      before.add(new VarInsnNode(ASTORE, target));
    }
    newHolder(before, site, target, args, argVars, holder);
    callMonitors(before, holder, monitors, true);
    LabelNode start = new LabelNode();
    before.add(start);
    if (!isStatic) {
      before.add(new VarInsnNode(ALOAD, target));
    }
    for (int i = 0; i < args.length; i++) {
      before.add(new VarInsnNode(args[i].getOpcode(ILOAD), argVars[i]));
    }
    m.instructions.insertBefore(call, before);

    InsnList after = new InsnList();
    LabelNode end = new LabelNode();
    LabelNode handler = new LabelNode();
    LabelNode done = new LabelNode();
    after.add(end);
    keepReturnValue(after, Type.getReturnType(call.desc), holder);
    callMonitors(after, holder, monitors, false);
    after.add(new JumpInsnNode(GOTO, done));
    after.add(handler);
    after.add(rethrow(holder, thrown, monitors));
    after.add(done);
    m.instructions.insert(call, after);
    m.tryCatchBlocks.add(0, new TryCatchBlockNode(start, end, handler, null));
  }

  /** holder = newHolder(site, {this or target, boxed arguments}) */
  private static void newHolder(InsnList code, int site, int thisVar, Type[] args, int[] argVars, int holder) {
    push(code, site);
    push(code, args.length + (thisVar < 0 ? 0 : 1));
    code.add(new TypeInsnNode(ANEWARRAY, "java/lang/Object"));
    int index = 0;
    if (thisVar >= 0) {
      code.add(new InsnNode(DUP));
      push(code, index++);
      code.add(new VarInsnNode(ALOAD, thisVar));
      code.add(new InsnNode(AASTORE));
    }
    for (int i = 0; i < args.length; i++) {
      code.add(new InsnNode(DUP));
      push(code, index++);
      code.add(new VarInsnNode(args[i].getOpcode(ILOAD), argVars[i]));
      box(code, args[i]);
      code.add(new InsnNode(AASTORE));
    }
    code.add(new MethodInsnNode(INVOKESTATIC, ENGINE, "newHolder", "(I[Ljava/lang/Object;)L" + HOLDER + ";", false));
    code.add(new VarInsnNode(ASTORE, holder));
  }

  /** Before the body: preProcess (around) or process (before), in order; after it: postProcess (around) or process (after), in reverse order. */
  private void callMonitors(InsnList code, int holder, int[] monitors, boolean entry) {
    String support = supportClassName.replace('.', '/');
    for (int k = 0; k < monitors.length; k++) {
      int index = entry ? k : monitors.length - 1 - k;
      int advice = specs[monitors[index]].advice;
      if (advice == AROUND || advice == (entry ? BEFORE : AFTER)) {
        code.add(new VarInsnNode(ALOAD, holder));
        push(code, index);
        code.add(new FieldInsnNode(PUTFIELD, HOLDER, "monitorIndex", "I"));
        code.add(new VarInsnNode(ALOAD, holder));
        String method = advice != AROUND ? "process" : entry ? "preProcess" : "postProcess";
        code.add(new MethodInsnNode(INVOKESTATIC, support, method, HOLDER_CALL, false));
      }
    }
  }

  private static void keepReturnValue(InsnList code, Type type, int holder) {
    if (type.getSort() != Type.VOID) {
      code.add(new InsnNode(type.getSize() == 2 ? DUP2 : DUP));
      box(code, type);
      code.add(new VarInsnNode(ALOAD, holder));
      code.add(new InsnNode(SWAP));
      code.add(new FieldInsnNode(PUTFIELD, HOLDER, "ret", "Ljava/lang/Object;"));
    }
  }

  /** The handler: keep the throwable in the holder, run the exit monitors, throw it on unchanged. */
  private InsnList rethrow(int holder, int thrown, int[] monitors) {
    InsnList code = new InsnList();
    code.add(new VarInsnNode(ASTORE, thrown));
    code.add(new VarInsnNode(ALOAD, holder));
    code.add(new VarInsnNode(ALOAD, thrown));
    code.add(new FieldInsnNode(PUTFIELD, HOLDER, "th", "Ljava/lang/Throwable;"));
    callMonitors(code, holder, monitors, false);
    code.add(new VarInsnNode(ALOAD, thrown));
    code.add(new InsnNode(ATHROW));
    return code;
  }

  private static void push(InsnList code, int value) {
    if (value >= -1 && value <= 5) {
      code.add(new InsnNode(ICONST_0 + value));
    } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
      code.add(new IntInsnNode(BIPUSH, value));
    } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
      code.add(new IntInsnNode(SIPUSH, value));
    } else {
      code.add(new LdcInsnNode(value));
    }
  }

  private static void box(InsnList code, Type type) {
    String owner;
    switch (type.getSort()) {
      case Type.BOOLEAN: owner = "java/lang/Boolean"; break;
      case Type.CHAR: owner = "java/lang/Character"; break;
      case Type.BYTE: owner = "java/lang/Byte"; break;
      case Type.SHORT: owner = "java/lang/Short"; break;
      case Type.INT: owner = "java/lang/Integer"; break;
      case Type.FLOAT: owner = "java/lang/Float"; break;
      case Type.LONG: owner = "java/lang/Long"; break;
      case Type.DOUBLE: owner = "java/lang/Double"; break;
      default: return;
    }
    code.add(new MethodInsnNode(INVOKESTATIC, owner, "valueOf", "(" + type.getDescriptor() + ")L" + owner + ";", false));
  }

  /************************ Join points at run time ************************/

  /** One woven join point; its join point and monitors are made by the support class on first use. */
  private static class Site {
    final WeakReference<ClassLoader> loader;
    final String supportClassName;
    final String source;
    final String className;
    final String methodName;
    final String methodDesc;
    final int line;
    final String callerClassName;
    final String callerMethodName;
    final String callerMethodDesc;
    final boolean isStatic;
    final String[] types;
    private volatile JoinPoint jp;
    private DiagnosticMonitor[] monitors;

    Site(ClassLoader loader, String supportClassName, String source, String className, String methodName,
        String methodDesc, int line, String callerClassName, String callerMethodName, String callerMethodDesc,
        boolean isStatic, String[] types) {
      this.loader = new WeakReference<ClassLoader>(loader);
      this.supportClassName = supportClassName;
      this.source = source;
      this.className = className;
      this.methodName = methodName;
      this.methodDesc = methodDesc;
      this.line = line;
      this.callerClassName = callerClassName;
      this.callerMethodName = callerMethodName;
      this.callerMethodDesc = callerMethodDesc;
      this.isStatic = isStatic;
      this.types = types;
    }

    synchronized void init() throws Exception {
      if (jp != null) {
        return;
      }
      ClassLoader classLoader = loader.get();
      Class<?> support = Class.forName(supportClassName, true,
          classLoader != null ? classLoader : InstrumentorEngineBase.class.getClassLoader());
      Method getMonitor = support.getMethod("getMonitor", ClassLoader.class, String.class, String.class);
      DiagnosticMonitor[] made = new DiagnosticMonitor[types.length];
      for (int i = 0; i < types.length; i++) {
        made[i] = (DiagnosticMonitor) getMonitor.invoke(null, classLoader, className, types[i]);
      }
      Method createJoinPoint = support.getMethod("createJoinPoint", ClassLoader.class, String.class, String.class,
          String.class, String.class, int.class, String.class, String.class, String.class, Map.class, boolean.class);
      monitors = made;
      jp = (JoinPoint) createJoinPoint.invoke(null, classLoader, source, className, methodName, methodDesc, line,
          callerClassName, callerMethodName, callerMethodDesc, null, isStatic);
    }
  }

  private static final Object SITES_LOCK = new Object();
  private static volatile Site[] sites = new Site[256];
  private static int siteCount = 0;
  private static final Map<String, Integer> siteIds = new HashMap<String, Integer>();

  private int register(ClassLoader loader, String source, String owner, String methodName, String desc, int line,
      String callerClassName, String callerMethodName, String callerMethodDesc, boolean isStatic, int[] monitors) {
    String[] types = new String[monitors.length];
    for (int i = 0; i < monitors.length; i++) {
      types[i] = specs[monitors[i]].type;
    }
    String className = owner.replace('/', '.');
    String key = System.identityHashCode(loader) + "|" + supportClassName + "|" + className + "." + methodName + desc + "|"
        + callerClassName + "." + callerMethodName + callerMethodDesc + "|" + line + "|" + isStatic + "|" + Arrays.toString(types);
    synchronized (SITES_LOCK) {
      Integer id = siteIds.get(key);
      if (id != null && sites[id].loader.get() == loader) {
        return id;
      }
      Site[] current = sites;
      if (siteCount == current.length) {
        current = Arrays.copyOf(current, current.length * 2);
      }
      current[siteCount] = new Site(loader, supportClassName, source, className, methodName, desc, line,
          callerClassName, callerMethodName, callerMethodDesc, isStatic, types);
      sites = current;
      siteIds.put(key, siteCount);
      return siteCount++;
    }
  }

  /** Called by woven code: a fresh holder for one invocation of the join point at this index. */
  public static LocalHolder newHolder(int siteId, Object[] args) throws Exception {
    Site site = sites[siteId];
    if (site.jp == null) {
      site.init();
    }
    LocalHolder holder = new LocalHolder();
    holder.jp = site.jp;
    holder.monitorHolder = new MonitorLocalHolder[site.monitors.length];
    for (int i = 0; i < site.monitors.length; i++) {
      holder.monitorHolder[i] = new MonitorLocalHolder();
      holder.monitorHolder[i].monitor = site.monitors[i];
    }
    holder.args = args;
    return holder;
  }
}
