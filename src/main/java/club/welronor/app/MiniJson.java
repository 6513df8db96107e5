/*
 * Pulls the top-level string and bare scalar members of a JSON object into a flat map of text
 * values without throwing. parseObject moves one index through the text, using skipWs between
 * tokens, readString for keys and string values, and skipComposite to jump past nested objects and
 * arrays, whose contents are never stored.
 */
package club.welronor.app;

import java.util.HashMap;
import java.util.Map;

public final class MiniJson {
  private MiniJson() {}

  public static Map<String, String> parseObject(String s) {
    Map<String, String> m = new HashMap<>();
    if (s == null) return m;
    int i = skipWs(s, 0);
    if (i >= s.length() || s.charAt(i) != '{') return m;
    i++;
    while (i < s.length()) {
      i = skipWs(s, i);
      if (i >= s.length()) break;
      char c = s.charAt(i);
      if (c == '}') break;
      if (c == ',') { i++; continue; }
      // A key that isn't quoted ends the parse and keeps the pairs already read; a null or
      // non-object input gives an empty map.
      if (c != '"') break; // malformed
      StringBuilder key = new StringBuilder();
      i = readString(s, i, key);
      if (i < 0) break;
      i = skipWs(s, i);
      if (i >= s.length() || s.charAt(i) != ':') break;
      i++;
      i = skipWs(s, i);
      if (i >= s.length()) break;
      char vc = s.charAt(i);
      if (vc == '"') {
        StringBuilder val = new StringBuilder();
        i = readString(s, i, val);
        if (i < 0) break;
        // A repeated key keeps its last value.
        m.put(key.toString(), val.toString());
      } else if (vc == '{' || vc == '[') {
        // skip a nested value (we don't need them); keep parser forward-moving
        i = skipComposite(s, i);
        if (i < 0) break;
      } else {
        // Bare values run to the next comma or closing bracket and are trimmed, so {"n": 12
        // ,"b":true} stores n="12" and drops b, as it would drop null or false.
        int start = i;
        while (i < s.length()) {
          char cc = s.charAt(i);
          if (cc == ',' || cc == '}' || cc == ']') break;
          i++;
        }
        String raw = s.substring(start, i).trim();
        if (raw.length() > 0 && !"null".equals(raw) && !"true".equals(raw) && !"false".equals(raw)) {
          m.put(key.toString(), raw);
        }
      }
    }
    return m;
  }

  private static int readString(String s, int i, StringBuilder out) {
    if (i >= s.length() || s.charAt(i) != '"') return -1;
    i++;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (c == '"') return i + 1;
      if (c == '\\') {
        if (i + 1 >= s.length()) return -1;
        char e = s.charAt(i + 1);
        switch (e) {
          case 'n': out.append('\n'); break;
          case 'r': out.append('\r'); break;
          case 't': out.append('\t'); break;
          case 'b': out.append('\b'); break;
          case 'f': out.append('\f'); break;
          case 'u':
            if (i + 5 < s.length()) {
              try {
                out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
              } catch (Throwable ignored) {}
              i += 4;
            }
            break;
          default: out.append(e);
        }
        i += 2;
      } else {
        out.append(c);
        i++;
      }
    }
    return -1;
  }

  /**
   * Counts braces and brackets together without matching their kinds and ignores those inside
   * strings; returns the index after the bracket that brings depth back to zero, or -1 if the text
   * ends first.
   */
  private static int skipComposite(String s, int i) {
    int depth = 0;
    boolean inStr = false;
    for (; i < s.length(); i++) {
      char c = s.charAt(i);
      if (inStr) {
        if (c == '\\') i++;
        else if (c == '"') inStr = false;
        continue;
      }
      if (c == '"') inStr = true;
      else if (c == '{' || c == '[') depth++;
      else if (c == '}' || c == ']') {
        depth--;
        if (depth == 0) return i + 1;
      }
    }
    return -1;
  }

  private static int skipWs(String s, int i) {
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    return i;
  }
}
