/*
 * Parses a pointcut text into terms split on OR, each an execution or a call with return-type,
 * class and method wildcards, where '*' becomes '.*' and the rest is matched literally; a leading
 * '+' on the class sets the subtypes flag, and any argument list other than '..' or '...' is
 * rejected with IllegalArgumentException.
 */
package com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/**
 * Terms joined by " OR ", each "execution( * <class> <method>(...))" or
 * "call( * <class> <method>(...))", or with class and method joined by a dot, as in
 * "execution(* a.b.C.m(..))". A class starting with '+' also matches its subtypes; class and
 * method may hold '*'.
 */
public class PointcutExpression {

  static class Term {
    final boolean call;
    final Pattern returnType;
    final String className;
    final Pattern classPattern;
    final boolean subtypes;
    final Pattern method;

    Term(boolean call, String returnType, String className, String method) {
      this.call = call;
      this.returnType = wildcard(returnType);
      this.subtypes = className.startsWith("+");
      this.className = subtypes ? className.substring(1) : className;
      this.classPattern = wildcard(this.className);
      this.method = wildcard(method);
    }
  }

  final List<Term> terms;

  private PointcutExpression(List<Term> terms) {
    this.terms = terms;
  }

  static Pattern wildcard(String text) {
    StringBuilder regex = new StringBuilder();
    for (String part : text.split("\\*", -1)) {
      if (regex.length() > 0 || text.startsWith("*")) {
        regex.append(".*");
      }
      regex.append(Pattern.quote(part));
    }
    return Pattern.compile(regex.toString());
  }

  public static class Factory {
    public static PointcutExpression parse(String text) {
      List<Term> terms = new ArrayList<Term>();
      for (String term : text.trim().split("\\s+OR\\s+")) {
        terms.add(parseTerm(term.trim(), text));
      }
      return new PointcutExpression(terms);
    }

    private static Term parseTerm(String term, String text) {
      boolean call;
      if (term.startsWith("execution")) {
        call = false;
        term = term.substring("execution".length()).trim();
      } else if (term.startsWith("call")) {
        call = true;
        term = term.substring("call".length()).trim();
      } else {
        throw new IllegalArgumentException("Unknown pointcut kind in: " + text);
      }
      if (!term.startsWith("(") || !term.endsWith(")")) {
        throw new IllegalArgumentException("Missing parentheses in: " + text);
      }
      term = term.substring(1, term.length() - 1).trim();
      int argsStart = term.indexOf('(');
      if (argsStart < 0 || !term.endsWith(")")) {
        throw new IllegalArgumentException("Missing argument list in: " + text);
      }
      String args = term.substring(argsStart + 1, term.length() - 1).trim();
      if (!args.equals("..") && !args.equals("...")) {
        throw new IllegalArgumentException("Only any arguments (..) are read, in: " + text);
      }
      String[] words = term.substring(0, argsStart).trim().split("\\s+");
      if (words.length == 3) {
        return new Term(call, words[0], words[1], words[2]);
      }
      int dot = words.length == 2 ? words[1].lastIndexOf('.') : -1;
      if (dot <= 0) {
        throw new IllegalArgumentException("Cannot read class and method in: " + text);
      }
      return new Term(call, words[0], words[1].substring(0, dot), words[1].substring(dot + 1));
    }
  }
}
