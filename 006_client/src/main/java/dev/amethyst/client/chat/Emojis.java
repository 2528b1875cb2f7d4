package dev.amethyst.client.chat;

import dev.amethyst.client.core.ClientHooks;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.slf4j.LoggerFactory;

/**
 * Emoji data is read from emoji.tsv once, on first use, and kept from then on.
 */
public final class Emojis {

    // code -> atlas glyph; alias -> code; aliases in file order; atlas glyph -> cell index, in file order.
    private static Map<String, String> glyphsByCode;
    private static Map<String, String> codesByAlias;
    private static List<String> aliases;
    private static Map<String, Integer> indexByGlyph;

    // Length of the longest code; the scan tries the longest match first.
    private static int maxGlyphLength;

    public static final String ATLAS_TEXTURE = "amethyst:textures/font/emoji.png";
    public static final int CELL_SIZE = 32;
    public static final int ATLAS_COLUMNS = 64;

    private Emojis() {}

    /**
     * Completes at most once. A missing file leaves every map empty. An exception stops reading
     * but still publishes the rows read so far, and the load is not retried.
     */
    private static synchronized void load() {
        if (glyphsByCode != null) return;
        Map<String, String> codes = new HashMap<>();
        Map<String, String> byAlias = new HashMap<>();
        Map<String, Integer> indices = new HashMap<>();
        List<String> list = new ArrayList<>();
        int longest = 1;
        int nextIndex = 0;
        try (InputStream in = Emojis.class.getResourceAsStream("/assets/amethyst/emoji/emoji.tsv")) {
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    // The -1 limit keeps trailing empty columns. Rows with fewer than two columns
                    // are skipped.
                    String[] columns = line.split("\t", -1);
                    if (columns.length < 2) continue;
                    StringBuilder glyph = new StringBuilder();
                    // Column 0 holds hex code points joined by '-', so "41-42" builds "AB". A bad
                    // hex value throws and ends the load.
                    for (String cp : columns[0].split("-")) glyph.appendCodePoint(Integer.parseInt(cp, 16));
                    String code = glyph.toString();
                    // Single-character codes are stored with VS16 appended; longer ones are also
                    // stored without their VS16.
                    String cell = new String(Character.toChars(Integer.parseInt(columns[1], 16)));
                    String codeWithoutVs16 = code.replace("\uFE0F", "");
                    // Length counts UTF-16 chars, so a single code point outside the BMP has
                    // length 2 and takes the else branch. The bare one-char form is never stored,
                    // so a lone digit, # or * without VS16 stays text.
                    if (codeWithoutVs16.length() == 1) code = codeWithoutVs16 + '\uFE0F';
                    else codes.putIfAbsent(codeWithoutVs16, cell);
                    codes.put(code, cell);
                    // Indices count kept rows in order. If two rows share a cell, the later index
                    // replaces the earlier one and count() sees that cell once.
                    indices.put(cell, nextIndex++);
                    longest = Math.max(longest, code.length());
                    // The alias column is optional.
                    if (columns.length > 2 && !columns[2].isEmpty()) {
                        for (String alias : columns[2].split(",")) {
                            // The first row to claim an alias keeps it. The list holds each alias
                            // once, in first-seen order.
                            if (byAlias.putIfAbsent(alias, code) == null) list.add(alias);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("Amethyst").warn("Emoji list not loaded: {}", e.toString());
        }
        maxGlyphLength = longest;
        codesByAlias = byAlias;
        aliases = list;
        indexByGlyph = indices;
        // Published last so the fast `glyphsByCode == null` check in load() never sees a half-built map.
        glyphsByCode = codes;
    }

    private static boolean isEmojiStart(char c) {
        return Character.isHighSurrogate(c) || (c >= 0x2000 && c <= 0x2BFF)
                || c == 0x00A9 || c == 0x00AE || c == 0x3030 || c == 0x303D
                || c == 0x3297 || c == 0x3299 || (c >= '0' && c <= '9') || c == '#' || c == '*';
    }

    /** Whether {@code raw} could contain an emoji; a gate that makes the common case free. */
    private static boolean containsEmoji(String raw) {
        for (int j = 0; j < raw.length(); j++) {
            char c = raw.charAt(j);
            // A digit, # or * counts only when VS16 follows it.
            if (isEmojiStart(c) && (c > '9' || (j + 1 < raw.length() && raw.charAt(j + 1) == '\uFE0F')))
                return true;
        }
        return false;
    }

    /**
     * Replaces emoji in a chat component with atlas glyphs, keeping the style of each segment.
     */
    public static Component replaceEmojis(Component raw) {
        // The gate runs before load(), so chat with no candidate char never reads the file.
        if (raw == null || !containsEmoji(raw.getString())) return raw;
        load();
        if (glyphsByCode.isEmpty()) return raw;
        MutableComponent out = Component.empty();
        // An array so the visitor lambda can set it.
        boolean[] found = {false};
        raw.visit((style, text) -> {
            StringBuilder plain = new StringBuilder();
            for (int i = 0; i < text.length(); ) {
                String glyph = null;
                int consumed = 0;
                // Only characters that can begin an emoji are looked up; the longest match wins.
                if (isEmojiStart(text.charAt(i))) {
                    // For example, maxGlyphLength 8 with 3 chars left tries lengths 3, 2, then 1.
                    for (int len = Math.min(maxGlyphLength, text.length() - i); len >= 1; len--) {
                        String hit = glyphsByCode.get(text.substring(i, i + len));
                        if (hit != null) { glyph = hit; consumed = len; break; }
                    }
                }
                if (glyph == null) {
                    plain.append(text.charAt(i++));
                    continue;
                }
                if (plain.length() > 0) {
                    out.append(Component.literal(plain.toString()).setStyle(style));
                    plain.setLength(0);
                }
                out.append(Component.literal(glyph).setStyle(ClientHooks.withFont(style, "emoji")));
                found[0] = true;
                i += consumed;
                // Skip a trailing VS16.
                if (i < text.length() && text.charAt(i) == '\uFE0F') i++;
            }
            if (plain.length() > 0) out.append(Component.literal(plain.toString()).setStyle(style));
            // Returning empty keeps the visit going over every segment.
            return Optional.empty();
        }, Style.EMPTY);
        // When nothing was replaced, the original is returned and the rebuilt copy dropped.
        return found[0] ? out : raw;
    }

    /** Replaces complete {@code :code:} tokens with their emoji; commands are left alone. */
    public static String replaceShortcodes(String raw) {
        if (raw == null || raw.indexOf(':') < 0 || raw.startsWith("/")) return raw;
        load();
        Matcher matcher = SHORTCODE_PATTERN.matcher(raw);
        StringBuilder out = new StringBuilder();
        // A match consumes its closing colon, so in ":a:b:" only ":a:" is tried, while ":a::b:"
        // tries both.
        while (matcher.find()) {
            String glyph = codesByAlias.get(matcher.group(1).toLowerCase(Locale.ROOT));
            // Unknown aliases stay as typed. quoteReplacement keeps $ and \ literal.
            matcher.appendReplacement(out, Matcher.quoteReplacement(glyph != null ? glyph : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static final Pattern SHORTCODE_PATTERN = Pattern.compile(":([a-z0-9_+\\-]{1,40}):");
    /**
     * At least two chars must follow the colon, so "hi :s" gives null and "hi :sm" gives "sm".
     */
    private static final Pattern TRAILING_SHORTCODE_PATTERN = Pattern.compile(":([a-z0-9_+\\-]{2,40})$");

    /** The unfinished shortcode at the end of {@code raw}, lowercased and without its colon; null if none. */
    public static String trailingShortcode(String raw) {
        Matcher matcher = TRAILING_SHORTCODE_PATTERN.matcher(raw == null ? "" : raw);
        return matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : null;
    }

    /** Aliases matching {@code prefix}, prefix-matches first, capped at {@code limit}. */
    public static List<String> suggest(String prefix, int limit) {
        load();
        List<String> hits = new ArrayList<>();
        for (String alias : aliases) {
            if (alias.startsWith(prefix)) {
                hits.add(alias);
                if (hits.size() >= limit) return hits;
            }
        }
        // Then aliases that contain the prefix further in.
        for (String alias : aliases) {
            // Skips prefix matches the first loop already took, so no alias appears twice.
            if (alias.startsWith(prefix) || !alias.contains(prefix)) continue;
            hits.add(alias);
            if (hits.size() >= limit) break;
        }
        return hits;
    }

    /**
     * Returns -1 for an unknown alias. The lookup is exact, with no lowercasing.
     */
    public static int atlasIndex(String shortcode) {
        load();
        String glyph = codesByAlias.get(shortcode);
        String cell = glyph == null ? null : glyphsByCode.get(glyph);
        Integer index = cell == null ? null : indexByGlyph.get(cell);
        return index == null ? -1 : index;
    }
    /** How many atlas cells emoji.tsv lists. */
    public static int count() { load(); return indexByGlyph.size(); }

}
