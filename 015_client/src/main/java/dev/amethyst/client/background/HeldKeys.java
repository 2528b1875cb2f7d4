package dev.amethyst.client.background;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_3675;

import dev.amethyst.client.feature.EmojiModule;
import dev.amethyst.client.module.ModuleBindings;

/** Keys held down right now, by name, so a held key notifies its handlers only once per press. **/
public final class HeldKeys {

    /** The stored value for "no key". **/
    public static final String EMPTY = "";

    private static final Set<String> held = new HashSet<>();

    private HeldKeys() {}

    /** Records a key as pressed or released; a fresh press is passed on to the handlers. **/
    public static void setHeld(String bindingKey, boolean on) {
        if (on) {
            // add() is false while the key is already held, so key repeat never re-notifies the
            // handlers.
            if (held.add(bindingKey)) {
                ModuleBindings.onBindingPressed(bindingKey);
                EmojiModule.completeTab(bindingKey);
            }
        } else {
            held.remove(bindingKey);
        }
    }

    /** Forgets every held key. **/
    public static void clearAll() {
        // A key still physically down after this counts as a fresh press on its next event.
        held.clear();
    }

    public static boolean isHeld(String bindingKey) {
        // The empty name stands for no key and never counts as held.
        return !bindingKey.isEmpty() && held.contains(bindingKey);
    }

    /** The translation key of a keyboard key code. **/
    public static String keyName(int key) {
        return class_3675.class_307.field_1672.method_1447(key).method_1441();
    }

    /** The localized name of a key given by {@link #keyName}, or "None" if empty. **/
    public static String displayName(String keyName) {
        if (keyName.isEmpty()) return "None";
        try {
            return class_3675.method_15981(keyName).method_27445().getString();
        } catch (RuntimeException unusable) {
            // Names that do not resolve to a known key are shown raw instead of failing the
            // settings screen.
            return keyName; // not a known key: show it as stored
        }
    }
}
