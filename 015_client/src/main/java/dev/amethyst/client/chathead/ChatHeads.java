package dev.amethyst.client.chathead;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Chat heads: a message that names an online player gets a spacer in front, and the first
 * wrapped line of that message is linked to the player so the face can be drawn over the spacer.
 */
public final class ChatHeads {

    /**
     * The last player a message was matched to. volatile so a name written by decorate is visible
     * to readers on other threads.
     */
    public static volatile String lastMatchedName;

    private static final int MAX_SCAN_LENGTH = 64;

    /** Two spaces of the default font: the 8 px the face is drawn over. */
    private static final String FACE_SPACER = "  ";

    private ChatHeads() {}

    // Decorated messages, and the first wrapped line of each, keyed to the sender's UUID.
    private static final Map<class_2561, UUID> messageOwners =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Weak keys drop an entry once its line is otherwise unreferenced. WeakHashMap is not
     * synchronized itself, so both maps are wrapped.
     */
    private static final Map<Object, UUID> lineOwners =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Puts the face spacer before a message that names an online player. */
    public static class_2561 decorate(class_2561 message) {
        class_640 sender = findEntry(message.getString());
        if (sender == null) return message;

        class_5250 decorated = class_2561.method_43473()
                .method_10852(class_2561.method_43470(FACE_SPACER))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(message);
        messageOwners.put(decorated, sender.method_2966().id());
        lastMatchedName = sender.method_2966().name();
        return decorated;
    }

    /** Links the first wrapped line of a decorated message to its player. */
    public static void attach(class_2561 message, List<?> lines) {
        UUID owner = message == null ? null : messageOwners.get(message);
        if (owner == null || lines.isEmpty()) return;
        lineOwners.put(lines.get(0), owner);
    }

    /** The player whose face goes before this wrapped line, or null. */
    public static class_640 entryFor(Object line) {
        // Skips the connection lookup while nothing has been attached.
        if (lineOwners.isEmpty()) return null;
        UUID owner = lineOwners.get(line);
        class_634 connection = class_310.method_1551().method_1562();
        return owner == null || connection == null ? null : connection.method_2871(owner);
    }

    /**
     * The listed player named earliest in the first 64 characters of the message; ties go to the
     * longer name.
     */
    static class_640 findEntry(String message) {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null || message == null || message.isEmpty()) return null;

        int scanLimit = Math.min(message.length(), MAX_SCAN_LENGTH);
        class_640 best = null;
        int bestIndex = Integer.MAX_VALUE;
        int bestNameLength = 0;
        for (class_640 entry : connection.method_45732()) {
            String name = entry.method_2966().name();
            // Names shorter than 3 chars are never matched.
            if (name == null || name.length() < 3) continue;
            int index = matchIndex(message, name, scanLimit);
            if (index < 0) continue;
            if (index < bestIndex || (index == bestIndex && name.length() > bestNameLength)) {
                best = entry;
                bestIndex = index;
                bestNameLength = name.length();
            }
        }
        return best;
    }

    /**
     * Case-insensitive; a hit needs a non-name char or the text edge on both sides, so "hi steve!"
     * matches "Steve" at 3 but "steve_2" does not. Returns -1 when nothing fits.
     */
    static int matchIndex(String text, String name, int scanLimit) {
        int nameLength = name.length();
        for (int i = 0; i + nameLength <= text.length() && i < scanLimit; i++) {
            if (!text.regionMatches(true, i, name, 0, nameLength)) continue;
            boolean leftBoundary = i == 0 || !isNameChar(text.charAt(i - 1));
            boolean rightBoundary = i + nameLength == text.length()
                    || !isNameChar(text.charAt(i + nameLength));
            if (leftBoundary && rightBoundary) return i;
        }
        return -1;
    }

    private static boolean isNameChar(char c) {
        return c == '_' || Character.isLetterOrDigit(c);
    }
}
