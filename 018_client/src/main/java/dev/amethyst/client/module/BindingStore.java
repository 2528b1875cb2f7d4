package dev.amethyst.client.module;

import com.google.gson.JsonObject;

import dev.amethyst.client.util.ChatMessenger;
import dev.amethyst.client.config.ConfigManager;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.setting.KeybindSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The binding registry: which key or mouse button toggles which module.
 *
 * <p>
 * Besides the module bindings themselves, {@link #describeBindings} reports
 * every other feature that claims the same key, so the GUI can warn before
 * overwriting.
 *
 * <p>
 * Stored keys are language keys ({@code "key.keyboard.y"},
 * {@code "key.mouse.4"}).
 */
public final class BindingStore {

    /** id &rarr; language-key binding ({@code key.keyboard.y}). */
    private static final Map<String, String> bindings = new HashMap<>();

    private BindingStore() {
    }

    /** The raw language-key binding for {@code id}, or "" if unbound. */
    public static String getBinding(String id) {
        // Unbound ids yield "" rather than null, so callers can compare with equals directly.
        return bindings.getOrDefault(id, "");
    }

    /**
     * Assign {@code key} to {@code id}. {@code key} is a language key;
     * null/empty clears {@code id}'s binding.
     */
    public static void setBinding(String id, String key) {
        // Null or empty removes the entry, so the map never holds an empty key and "" never
        // matches a binding.
        if (key == null || key.isEmpty()) {
            bindings.remove(id);
        } else {
            bindings.put(id, key);
        }
        // Every change is saved at once.
        ConfigManager.save();
    }

    /**
     * Toggle every module bound to {@code key}. Only acts once the menu is
     * closed and a world is loaded.
     */
    public static void toggleBoundModules(String key) {
        // Do nothing while a menu is open, so a key pressed in the GUI toggles nothing, or while
        // no player exists.
        if (bindings.isEmpty()
                || ChatMessenger.getOpenMenu() != null
                || Minecraft.getInstance().player == null) {
            return;
        }
        for (var entry : bindings.entrySet()) {
            if (!entry.getValue().equals(key)) {
                continue;
            }
            // An id loaded from JSON may have no registered module; such entries are skipped.
            ModuleManager.ModuleEntry module = ModuleManager.get(entry.getKey());
            if (module == null) {
                continue;
            }
            boolean now = !module.isEnabled();
            module.getEnabledSetting().setValue(now);
            // Saves once per toggled module, so several modules on one key save several times.
            ConfigManager.save();
            ChatMessenger.send(
                    Component.literal(module.info.getName() + (now ? ": on" : ": off"))
                            .withColor(now ? 0xB48CF0 : 0xA8ADB3));
        }
    }

    /**
     * Everything that claims {@code key} other than module {@code exceptId}:
     * other modules (the store and every module keybind setting), the menu key
     * and Minecraft controls. Empty means the binding is free. {@code key} is a
     * language key.
     */
    public static List<String> describeBindings(String exceptId, String key) {
        List<String> names = new ArrayList<>();
        if (key == null || key.isEmpty()) {
            return names;
        }
        for (var entry : bindings.entrySet()) {
            // The module being edited is left out so its own current binding is not reported as a
            // clash.
            if (entry.getKey().equals(exceptId)) {
                continue;
            }
            if (entry.getValue().equals(key)) {
                ModuleManager.ModuleEntry owner = ModuleManager.get(entry.getKey());
                // Falls back to the raw id when no module is registered under it.
                names.add(owner != null ? owner.info.getName() : entry.getKey());
            }
        }
        if (key.equals(ConfigManager.menuKey)) {
            names.add("the Amethyst menu");
        }
        for (ModuleManager.ModuleEntry m : ModuleManager.getAll()) {
            Module module = m.getModule();
            if (module == null) {
                continue;
            }
            for (Setting<?> setting : module.getSettings()) {
                if (setting instanceof KeybindSetting kb && key.equals(kb.getValue())) {
                    names.add(m.info.getName() + " (" + setting.name + ")");
                }
            }
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.options != null) {
            for (KeyMapping km : mc.options.keyMappings) {
                // saveString() is in the same language-key form as the stored keys, so plain
                // equals is enough.
                if (key.equals(km.saveString())) {
                    names.add("Minecraft: " + Component.translatable(km.getName()).getString());
                }
            }
        }
        return names;
    }

    /** The whole binding map as {@code {"<id>": "<key>"}}. */
    public static JsonObject toJson() {
        var json = new JsonObject();
        bindings.forEach(json::addProperty);
        return json;
    }

    /** Replace the map from its JSON form; ignores non-primitive and empty entries. */
    public static void loadFromJson(JsonObject json) {
        // Cleared first, so a null object leaves no bindings at all.
        bindings.clear();
        if (json == null) {
            return;
        }
        for (String id : (Set<String>) json.keySet()) {
            // Objects, arrays and JSON null are skipped, and so are empty strings, keeping the
            // same no-empty-key rule as setBinding.
            if (json.get(id).isJsonPrimitive() && !json.get(id).getAsString().isEmpty()) {
                bindings.put(id, json.get(id).getAsString());
            }
        }
    }
}
