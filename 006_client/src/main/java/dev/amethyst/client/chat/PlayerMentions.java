/*
 * Tags chat lines that name an online player. decorate finds the earliest whole-word,
 * case-insensitive match of a listed player's name in the line's text, prepends that player's
 * status badge and stores the sender's UUID against the new component. remember then copies that
 * UUID to the first wrapped line of the component. getPlayerInfo resolves such a line back to the
 * player's current PlayerInfo through the live connection. Both maps hold their keys weakly, so
 * entries drop once the lines are no longer referenced elsewhere.
 */
package dev.amethyst.client.chat;

import dev.amethyst.client.core.ClientHooks;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class PlayerMentions {

    /**
     * Holds the name of the sender of the most recently decorated line; it is volatile so a read
     * on another thread sees the latest write.
     */
    public static volatile String lastMentionedName;

    private PlayerMentions() {}

    // Decorated lines, and the first wrapped line of each, keyed to the sender's UUID.
    private static final Map<Component, UUID> componentOwners =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final Map<Object, UUID> objectOwners =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static Component decorate(Component chat) {
        PlayerInfo sender = findPlayerInfo(chat.getString());
        if (sender == null) return chat;
        Component status = ClientHooks.statusBadge(sender);
        if (status == null) return chat;

        // Prepend the status badge to the original line.
        MutableComponent decorated = Component.empty()
                .append(status)
                .append(Component.literal(" "))
                .append(chat);
        // The owner is keyed by the returned component, so remember finds it only when given this
        // component or one equal to it.
        componentOwners.put(decorated, sender.getProfile().id());
        lastMentionedName = sender.getProfile().name();
        return decorated;
    }

    public static void remember(Component chat, List<?> wrappedLines) {
        UUID owner = chat == null ? null : componentOwners.get(chat);
        if (owner == null || wrappedLines.isEmpty()) return;
        // Only the first wrapped line gets the owner; later wrapped lines of the same message
        // resolve to null.
        objectOwners.put(wrappedLines.get(0), owner);
    }

    public static PlayerInfo getPlayerInfo(Object key) {
        if (objectOwners.isEmpty()) return null;
        UUID owner = objectOwners.get(key);
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        return owner == null || listener == null ? null : listener.getPlayerInfo(owner);
    }

    static PlayerInfo findPlayerInfo(String message) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        if (listener == null || message == null || message.isEmpty()) return null;

        // Only start positions below 64 count: a name starting at index 70 is ignored, while one
        // starting at 60 may run past 64.
        int scanLimit = Math.min(message.length(), MAX_SCAN_LENGTH);
        PlayerInfo best = null;
        int bestIndex = Integer.MAX_VALUE;
        int bestNameLength = 0;
        for (PlayerInfo sender : listener.getListedOnlinePlayers()) {
            String name = sender.getProfile().name();
            // Null names and names shorter than three characters are skipped.
            if (name == null || name.length() < 3) continue;
            int index = matchIndex(message, name, scanLimit);
            if (index < 0) continue;

            // Prefer the earliest match; break ties toward the longer name.
            if (index < bestIndex || (index == bestIndex && name.length() > bestNameLength)) {
                best = sender;
                bestIndex = index;
                bestNameLength = name.length();
            }
        }
        return best;
    }

    static int matchIndex(String text, String name, int scanLimit) {
        int nameLength = name.length();
        for (int i = 0; i + nameLength <= text.length() && i < scanLimit; i++) {
            if (!text.regionMatches(true, i, name, 0, nameLength)) continue;
            // Example: in "alexis: hi alex" the name "Alex" matches at 0 but fails the right
            // boundary because 'i' follows. It then matches at 11 with both boundaries, so 11 is
            // returned.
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

    private static final int MAX_SCAN_LENGTH = 64;

}
