package dev.amethyst.client.chat;

import dev.amethyst.client.helper.ClientHooks;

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

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

import org.slf4j.LoggerFactory;

/**
 * Emoji data: shortcode names, and the glyph each emoji is drawn with in the amethyst:emoji font.
 * Read from emoji.tsv once, on first use, and kept from then on.
 */
public final class Emoji {

    // code -> font glyph; alias -> code; aliases in file order; font glyph -> atlas cell index.
    private static Map<String, String> glyphsByCode;
    private static Map<String, String> codesByAlias;
    private static List<String> aliases;
    private static Map<String, Integer> indexByGlyph;

    // Length of the longest code; the scan tries the longest match first.
    private static int maxGlyphLength;

    public static final String ATLAS_TEXTURE = "amethyst:textures/font/emoji.png";
    public static final int CELL_SIZE = 32;
    public static final int ATLAS_COLUMNS = 64;

    private static final Pattern SHORTCODE_PATTERN = Pattern.compile(":([a-z0-9_+\\-]{1,40}):");
    /** At least two chars must follow the colon, so "hi :s" gives null and "hi :sm" gives "sm". */
    private static final Pattern TRAILING_SHORTCODE_PATTERN = Pattern.compile(":([a-z0-9_+\\-]{2,40})$");

    private Emoji() {}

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
        try (InputStream in = Emoji.class.getResourceAsStream("/assets/amethyst/emoji/emoji.tsv")) {
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    // Columns: code points in hex joined by '-', the font glyph in hex, and
                    // optional comma-separated aliases.
                    String[] columns = line.split("\t", -1);
                    if (columns.length < 2) continue;
                    StringBuilder glyph = new StringBuilder();
                    for (String cp : columns[0].split("-")) glyph.appendCodePoint(Integer.parseInt(cp, 16));
                    String code = glyph.toString();
                    String cell = new String(Character.toChars(Integer.parseInt(columns[1], 16)));
                    // A one-char code is stored only with VS16, so a lone digit, # or * stays
                    // text; longer codes are also stored without their VS16.
                    String codeWithoutVs16 = code.replace("\uFE0F", "");
                    if (codeWithoutVs16.length() == 1) code = codeWithoutVs16 + '\uFE0F';
                    else codes.putIfAbsent(codeWithoutVs16, cell);
                    codes.put(code, cell);
                    indices.put(cell, nextIndex++);
                    longest = Math.max(longest, code.length());
                    if (columns.length > 2 && !columns[2].isEmpty()) {
                        for (String alias : columns[2].split(",")) {
                            // The first row to claim an alias keeps it.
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
        // Published last so the fast null check in load() never sees a half-built map.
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

    /** Replaces the emojis of a message with their glyphs in the emoji font, keeping each segment's style. */
    public static class_2561 withEmojiGlyphs(class_2561 raw) {
        // The gate runs before load(), so chat with no candidate char never reads the file.
        if (raw == null || !containsEmoji(raw.getString())) return raw;
        load();
        if (glyphsByCode.isEmpty()) return raw;
        class_5250 out = class_2561.method_43473();
        boolean[] found = {false};
        raw.method_27658((style, text) -> {
            StringBuilder plain = new StringBuilder();
            for (int i = 0; i < text.length(); ) {
                String glyph = null;
                int consumed = 0;
                // Only characters that can begin an emoji are looked up; the longest match wins.
                if (isEmojiStart(text.charAt(i))) {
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
                    out.method_10852(class_2561.method_43470(plain.toString()).method_10862(style));
                    plain.setLength(0);
                }
                out.method_10852(class_2561.method_43470(glyph).method_10862(ClientHooks.withAmethystFont(style, "emoji")));
                found[0] = true;
                i += consumed;
                // Skip a trailing VS16.
                if (i < text.length() && text.charAt(i) == '\uFE0F') i++;
            }
            if (plain.length() > 0) out.method_10852(class_2561.method_43470(plain.toString()).method_10862(style));
            // Returning empty keeps the visit going over every segment.
            return Optional.empty();
        }, class_2583.field_24360);
        return found[0] ? out : raw;
    }

    /** Replaces complete {@code :code:} tokens with their emoji; commands are left alone. */
    public static String replaceShortcodes(String raw) {
        if (raw == null || raw.indexOf(':') < 0 || raw.startsWith("/")) return raw;
        load();
        Matcher matcher = SHORTCODE_PATTERN.matcher(raw);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String glyph = codesByAlias.get(matcher.group(1).toLowerCase(Locale.ROOT));
            // Unknown aliases stay as typed. quoteReplacement keeps $ and \ literal.
            matcher.appendReplacement(out, Matcher.quoteReplacement(glyph != null ? glyph : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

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
            if (alias.startsWith(prefix) || !alias.contains(prefix)) continue;
            hits.add(alias);
            if (hits.size() >= limit) break;
        }
        return hits;
    }

    /** The atlas cell of an alias (exact lookup), or -1 for an unknown one. */
    public static int atlasIndex(String shortcode) {
        load();
        String glyph = codesByAlias.get(shortcode);
        String cell = glyph == null ? null : glyphsByCode.get(glyph);
        Integer index = cell == null ? null : indexByGlyph.get(cell);
        return index == null ? -1 : index;
    }

    /** How many atlas cells emoji.tsv lists. */
    public static int glyphCount() {
        load();
        return indexByGlyph.size();
    }
}
