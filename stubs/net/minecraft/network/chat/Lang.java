// Host stand-in helper: the en_us translations behind translatable Components (loaded lazily from the classpath).
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Lang {
    private static Map<String, String> table;

    private Lang() {
    }

    static synchronized String get(String key) {
        if (table == null) table = load();
        return table.get(key);
    }

    /** Translation of the key (or the key itself) with %s / %n$s / %% filled from the arguments. */
    static String format(String key, Object[] args) {
        String pattern = get(key);
        if (pattern == null) return key;
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                sb.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                sb.append('%');
                i++;
            } else if (d == 's') {
                sb.append(arg(args, next++));
                i++;
            } else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                // Any other character after % is kept as a literal percent sign here, while
                // Minecraft rejects the pattern and shows the translation unformatted.
                if (j > i + 1 && pattern.startsWith("$s", j)) {
                    sb.append(arg(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    private static String arg(Object[] args, int index) {
        // An index outside the arguments gives empty text here. In Minecraft it is a format error,
        // and the translation is shown without any arguments filled in.
        if (index < 0 || index >= args.length) return "";
        Object a = args[index];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        // Only this one en_us file is read, so vanilla keys fall back to the key itself, while
        // Minecraft merges the language files of every loaded resource pack.
        try (InputStream in = Lang.class.getResourceAsStream("/assets/ffrpg/lang/en_us.json")) {
            if (in == null) return map;
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), map);
        } catch (IOException | RuntimeException e) {
            System.err.println("[lang] could not read en_us.json: " + e);
        }
        return map;
    }

    /** Flat JSON object of string to string. */
    private static void parse(String s, Map<String, String> out) {
        int[] pos = {0};
        skipWs(s, pos);
        expect(s, pos, '{');
        skipWs(s, pos);
        if (s.charAt(pos[0]) == '}') return;
        while (true) {
            skipWs(s, pos);
            String k = string(s, pos);
            skipWs(s, pos);
            expect(s, pos, ':');
            skipWs(s, pos);
            out.put(k, string(s, pos));
            skipWs(s, pos);
            if (s.charAt(pos[0]) == ',') {
                pos[0]++;
                continue;
            }
            expect(s, pos, '}');
            return;
        }
    }

    private static void skipWs(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    }

    private static void expect(String s, int[] pos, char c) {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c) throw new IllegalArgumentException("expected '" + c + "' at " + pos[0]);
        pos[0]++;
    }

    private static String string(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(pos[0]++);
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(pos[0]++);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                }
                default -> sb.append(e);
            }
        }
    }
}
