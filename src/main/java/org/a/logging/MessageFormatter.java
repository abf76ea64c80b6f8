/*
 * Builds log text by putting arguments into {} placeholders in order. format walks the pattern
 * with a text cursor i and an argument cursor itArg and hands each argument to appendValue.
 * appendValue writes null as "null", arrays element by element in brackets and anything else
 * through toString. Arrays of references recurse through appendArray, which uses a map of the
 * arrays being printed to stop at cycles.
 */
package org.a.logging;

import java.util.HashMap;
import java.util.Map;

public final class MessageFormatter {
  /**
   * Replaces each "{}" in the pattern by the next argument; "\{}" stays a literal "{}".
   */
  public final static String format(final String messagePattern, final Object[] arguments) {
    String messagePattern1 = messagePattern;
    if (messagePattern1 == null) {
      return null;
    }
    // check if there are any arguments.

    if (arguments == null) {
      // With no arguments array the placeholders stay as they are, e.g. "x={}" stays "x={}".
      return messagePattern1;
    }

    StringBuffer sbuf = new StringBuffer(messagePattern1.length() + 50);

    int i = 0;
    // itArg - the iterator for arguments
    int itArg = 0;

    // The loop runs once per argument, so surplus placeholders stay literal: "x={} y={}" with {1}
    // gives "x=1 y={}".
    while ((itArg < arguments.length)) {


      int j = messagePattern1.indexOf("{}", i);

      if (j == -1) {
        // no more variables
        if (i == 0) { // this is a simple string
          // Surplus arguments are dropped; if no placeholder was found, the pattern itself is
          // returned.
          return messagePattern1;
        } else { // add the tail string which contains no variables and
          // return the result.
          return sbuf.append(messagePattern1.substring(i, messagePattern1.length())).toString();
        }
      } else {
        // A backslash before {} escapes it, unless that backslash is itself preceded by another.
        if (j != 0 && (messagePattern1.charAt(j - 1) == '\\')) {
          if (!(j >= 2 && (messagePattern1.charAt(j - 2) == '\\'))) {
            // the variable was escaped

            // decrement the arg iterator - we don't have arguments for all
            // the '{}'s
            itArg--;

            // The backslash is dropped and '{' is written; i then points at '}', which is later
            // copied as text. itArg is lowered here and raised below, so the argument waits for
            // the next {}: "a \{} b" with {x} gives "a {} b".
            sbuf.append(messagePattern1.substring(i, j - 1));
            sbuf.append('{');
            i = j + 1;
          } else {
            // the escape char itself was escaped: drop one '\\' and substitute the value
            sbuf.append(messagePattern1.substring(i, j - 1));
            // For "a \\{}" with {x}, one backslash is kept and x is put in, giving "a \x".
            appendValue(sbuf, arguments[itArg], new HashMap());

            // jump over the {}'s
            i = j + 2;
          }
        } else { // no escape char => replace the value

          sbuf.append(messagePattern1.substring(i, j));
          // Each argument gets a fresh map, so cycle tracking never carries over from one argument
          // to the next.
          appendValue(sbuf, arguments[itArg], new HashMap());

          // jump over the {}'s
          i = j + 2;
        }
      }

      itArg++;

    }
    // append the characters following the last {} pair.

    sbuf = sbuf.append(messagePattern1.substring(i, messagePattern1.length()));

    return sbuf.toString();
  }

  private final static void appendValue(final StringBuffer sbuf, final Object o, Map<Object, Object> seenMap) {
    if (o == null) {
      sbuf.append("null");
      return;
    }
    if (!o.getClass().isArray()) {
      // Any Throwable from toString is reported on standard error and replaced by a marker, so the
      // rest of the line is still built.
      try {
        sbuf.append(o.toString());
      } catch (Throwable t) {
        System.err.println("SLF4J: " + "Failed toString() invocation on an object of type [" + o.getClass().getName() + "]");

        t.printStackTrace();
        sbuf.append("[FAILED toString()]");

      }

    } else if (o instanceof boolean[]) {
      appendBooleans(sbuf, (boolean[]) o);
    } else if (o instanceof byte[]) {
      appendBytes(sbuf, (byte[]) o);
    } else if (o instanceof char[]) {
      appendChars(sbuf, (char[]) o);
    } else if (o instanceof short[]) {
      appendShorts(sbuf, (short[]) o);
    } else if (o instanceof int[]) {
      appendInts(sbuf, (int[]) o);
    } else if (o instanceof long[]) {
      appendLongs(sbuf, (long[]) o);
    } else if (o instanceof float[]) {
      appendFloats(sbuf, (float[]) o);
    } else if (o instanceof double[]) {
      appendDoubles(sbuf, (double[]) o);
    } else {
      // Any other array holds references and can be viewed as Object[]; this is the only path that
      // recurses.
      appendArray(sbuf, (Object[]) o, seenMap);
    }

  }

  /**
   * A separator goes only between elements, e.g. "[true, false]"; an empty array gives "[]".
   */
  private final static void appendBooleans(StringBuffer sbuf, boolean[] bools) {
    sbuf.append('[');
    final int llen = bools.length;
    for (int ii = 0; ii < llen; ii++) {
      sbuf.append(bools[ii]);
      if (ii != (llen - 1)) {
        sbuf.append(", ");
      }
    }
    sbuf.append(']');
  }

  private final static void appendBytes(StringBuffer sbuf, byte[] bytes) {
    sbuf.append('[');
    final int llen = bytes.length;
    for (int ii = 0; ii < llen; ii++) {
      sbuf.append(bytes[ii]);
      if (ii != (llen - 1)) {
        sbuf.append(", ");
      }
    }
    sbuf.append(']');
  }

  /**
   * Characters are appended as themselves, not as numbers: {'a','b'} gives "[a, b]".
   */
  private final static void appendChars(StringBuffer sbuf, char[] chars) {
    sbuf.append('[');
    final int llen = chars.length;
    for (int ii = 0; ii < llen; ii++) {
      sbuf.append(chars[ii]);
      if (ii != (llen - 1)) {
        sbuf.append(", ");
      }
    }
    sbuf.append(']');
  }

  private final static void appendDoubles(StringBuffer sbuf, double[] doubles) {
    sbuf.append('[');
    final int llen = doubles.length;
    for (int ii = 0; ii < llen; ii++) {
      sbuf.append(doubles[ii]);
      if (ii != (llen - 1)) {
        sbuf.append(", ");
      }
    }
    sbuf.append(']');
  }

  private final static void appendFloats(StringBuffer sbuf, float[] floats) {
    sbuf.append('[');
    final int llen = floats.length;
    for (int ii = 0; ii < llen; ii++) {
      sbuf.append(floats[ii]);
      if (ii != (llen - 1)) {
        sbuf.append(", ");
      }
    }
    sbuf.append(']');
  }

  private final static void appendInts(StringBuffer sbuf, int[] ints) {
    sbuf.append('[');
    final int llen = ints.length;
    for (int ii = 0; ii < llen; ii++) {
      sbuf.append(ints[ii]);
      if (ii != (llen - 1)) {
        sbuf.append(", ");
      }
    }
    sbuf.append(']');
  }

  private final static void appendLongs(StringBuffer sbuf, long[] longs) {
    sbuf.append('[');
    final int llen = longs.length;
    for (int ii = 0; ii < llen; ii++) {
      sbuf.append(longs[ii]);
      if (ii != (llen - 1)) {
        sbuf.append(", ");
      }
    }
    sbuf.append(']');
  }

  private final static void appendArray(StringBuffer sbuf, Object[] array, Map<Object, Object> seenMap) {
    sbuf.append('[');
    // Arrays compare by identity here, so an array that contains itself prints as "[[...]]".
    if (!seenMap.containsKey(array)) {
      seenMap.put(array, null);
      final int llen = array.length;
      for (int ii = 0; ii < llen; ii++) {
        appendValue(sbuf, array[ii], seenMap);
        if (ii != (llen - 1)) {
          sbuf.append(", ");
        }
      }
      // allow repeats in siblings
      seenMap.remove(array);
    } else {
      // Reached only when the array is already being printed further out; siblings such as {b, b}
      // still print in full both times, because the entry is removed after the loop.
      sbuf.append("...");
    }
    sbuf.append(']');
  }

  private final static void appendShorts(StringBuffer sbuf, short[] shorts) {
    sbuf.append('[');
    final int llen = shorts.length;
    for (int ii = 0; ii < llen; ii++) {
      sbuf.append(shorts[ii]);
      if (ii != (llen - 1)) {
        sbuf.append(", ");
      }
    }
    sbuf.append(']');
  }
}
