package com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/**
 * Supertypes read from class bytes through a class loader's resources, so that no class is loaded
 * while a class is being transformed.
 */
class ClassHierarchy {
  private static class Info {
    final String superName;
    final String[] interfaces;
    final boolean isInterface;

    Info(ClassReader reader) {
      this.superName = reader.getSuperName();
      this.interfaces = reader.getInterfaces();
      this.isInterface = (reader.getAccess() & org.objectweb.asm.Opcodes.ACC_INTERFACE) != 0;
    }
  }

  private final ClassLoader loader;
  private final Map<String, Info> infos = new HashMap<String, Info>();

  ClassHierarchy(ClassLoader loader, ClassReader current) {
    this.loader = loader;
    if (current != null) {
      infos.put(current.getClassName(), new Info(current));
    }
  }

  static byte[] readClass(ClassLoader loader, String internalName) throws IOException {
    String resource = internalName + ".class";
    InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
    if (in == null) {
      return null;
    }
    try {
      return in.readAllBytes();
    } finally {
      in.close();
    }
  }

  private Info info(String internalName) {
    if (!infos.containsKey(internalName)) {
      Info info = null;
      try {
        byte[] bytes = readClass(loader, internalName);
        if (bytes != null) {
          info = new Info(new ClassReader(bytes));
        }
      } catch (Exception e) {
        info = null;
      }
      infos.put(internalName, info);
    }
    return infos.get(internalName);
  }

  /** The class itself and all its supertypes, as internal names. */
  Set<String> supertypes(String internalName) {
    Set<String> seen = new HashSet<String>();
    ArrayDeque<String> todo = new ArrayDeque<String>();
    todo.add(internalName);
    while (!todo.isEmpty()) {
      String name = todo.poll();
      if (!seen.add(name)) {
        continue;
      }
      Info info = info(name);
      if (info != null) {
        if (info.superName != null) {
          todo.add(info.superName);
        }
        for (String i : info.interfaces) {
          todo.add(i);
        }
      }
    }
    return seen;
  }

  String commonSuperClass(String type1, String type2) {
    Info info1 = info(type1);
    Info info2 = info(type2);
    // A class whose bytes cannot be found or read gives java/lang/Object here, while ASM's own
    // getCommonSuperClass, which writer overrides with this method, loads both classes and throws
    // TypeNotPresentException when one is missing.
    if (info1 == null || info2 == null || info1.isInterface || info2.isInterface) {
      return "java/lang/Object";
    }
    Set<String> chain1 = new HashSet<String>();
    for (String name = type1; name != null; name = info(name) != null ? info(name).superName : null) {
      chain1.add(name);
    }
    for (String name = type2; name != null; name = info(name) != null ? info(name).superName : null) {
      if (chain1.contains(name)) {
        return name;
      }
    }
    return "java/lang/Object";
  }

  ClassWriter writer(int flags) {
    return new ClassWriter(flags) {
      @Override
      protected String getCommonSuperClass(String type1, String type2) {
        return commonSuperClass(type1, type2);
      }
    };
  }
}
