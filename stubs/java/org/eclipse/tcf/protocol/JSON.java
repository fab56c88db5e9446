// A small stand-in for the TCF library class JSON, written for this project.
package org.eclipse.tcf.protocol;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Encodes and decodes JSON sequences: each value followed by one 0 byte. Arrays decode as List,
 * objects as Map, whole numbers as Integer where they fit, else Long.
 */
public final class JSON {

    private final String text;
    private int pos;

    private JSON(String text) {
        this.text = text;
    }

    public static Object[] parseSequence(byte[] data) throws IOException {
        List<Object> values = new ArrayList<Object>();
        if (data == null) return values.toArray();
        JSON p = new JSON(new String(data, StandardCharsets.UTF_8));
        while (p.skipSpace() < p.text.length()) {
            values.add(p.readValue());
            p.skipSpace();
            if (p.next() != 0) throw p.error("missing 0 after a value");
        }
        return values.toArray();
    }

    public static byte[] toJSONSequence(Object[] args) throws IOException {
        StringBuilder b = new StringBuilder();
        if (args != null) {
            for (Object o : args) {
                write(b, o);
                b.append('\0');
            }
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void write(StringBuilder b, Object o) throws IOException {
        if (o == null || o instanceof Boolean) {
            b.append(o);
        } else if (o instanceof Integer || o instanceof Long) {
            b.append(o);
        } else if (o instanceof String || o instanceof Character) {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
            }
            b.append('"');
        } else if (o instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?,?> e : ((Map<?,?>) o).entrySet()) {
                if (!first) b.append(',');
                first = false;
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof Collection || o.getClass().isArray()) {
            Object[] items = o instanceof Collection ? ((Collection<?>) o).toArray() : null;
            int n = items != null ? items.length : Array.getLength(o);
            b.append('[');
            for (int i = 0; i < n; i++) {
                if (i > 0) b.append(',');
                write(b, items != null ? items[i] : Array.get(o, i));
            }
            b.append(']');
        } else {
            // Only null, Boolean, Integer, Long, String, Character, Map, Collection and arrays
            // encode in this stub, so a Double, Float, BigInteger or any other Number ends here
            // with an IOException, unlike the TCF library's JSON, which writes numbers of those
            // kinds.
            throw new IOException("JSON: cannot encode " + o.getClass().getName());
        }
    }

    private int skipSpace() {
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
        return pos;
    }

    private char next() throws IOException {
        if (pos >= text.length()) throw error("unexpected end");
        return text.charAt(pos++);
    }

    private IOException error(String msg) {
        return new IOException("JSON: " + msg + " at " + pos);
    }

    private Object readValue() throws IOException {
        skipSpace();
        char c = next();
        switch (c) {
        case '"':
            return readString();
        case '[': {
            List<Object> list = new ArrayList<Object>();
            if (skipSpace() < text.length() && text.charAt(pos) == ']') {
                pos++;
                return list;
            }
            do {
                list.add(readValue());
                skipSpace();
                c = next();
            } while (c == ',');
            if (c != ']') throw error("expected ']'");
            return list;
        }
        case '{': {
            Map<String,Object> map = new LinkedHashMap<String,Object>();
            if (skipSpace() < text.length() && text.charAt(pos) == '}') {
                pos++;
                return map;
            }
            do {
                skipSpace();
                if (next() != '"') throw error("expected a key");
                String key = readString();
                skipSpace();
                if (next() != ':') throw error("expected ':'");
                map.put(key, readValue());
                skipSpace();
                c = next();
            } while (c == ',');
            if (c != '}') throw error("expected '}'");
            return map;
        }
        default:
            int start = --pos;
            while (pos < text.length() && "+-.0123456789eEtrufalsn".indexOf(text.charAt(pos)) >= 0) pos++;
            String word = text.substring(start, pos);
            if (word.equals("null")) return null;
            if (word.equals("true")) return Boolean.TRUE;
            if (word.equals("false")) return Boolean.FALSE;
            try {
                // Only whole numbers that fit a long decode in this stub: a word such as "1.5" or
                // "2e3" fails the pattern, and a longer integer makes parseLong throw, so both
                // reach the error below with pos reset to the word's start. The TCF library's JSON
                // decodes such numbers instead of rejecting them.
                if (word.matches("-?\\d+")) {
                    long n = Long.parseLong(word);
                    return n == (int) n ? (Object) Integer.valueOf((int) n) : Long.valueOf(n);
                }
            } catch (NumberFormatException x) {
                // reported below
            }
            pos = start;
            throw error("unexpected '" + (word.isEmpty() ? String.valueOf(c) : word) + "'");
        }
    }

    private String readString() throws IOException {
        StringBuilder b = new StringBuilder();
        for (char c = next(); c != '"'; c = next()) {
            if (c == '\\') {
                c = next();
                switch (c) {
                case 'b': c = '\b'; break;
                case 'f': c = '\f'; break;
                case 'n': c = '\n'; break;
                case 'r': c = '\r'; break;
                case 't': c = '\t'; break;
                case 'u':
                    if (pos + 4 > text.length()) throw error("bad \\u escape");
                    try {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                    } catch (NumberFormatException x) {
                        throw error("bad \\u escape");
                    }
                    pos += 4;
                    break;
                case '"': case '\\': case '/': break;
                default: throw error("bad escape '\\" + c + "'");
                }
            }
            b.append(c);
        }
        return b.toString();
    }
}
