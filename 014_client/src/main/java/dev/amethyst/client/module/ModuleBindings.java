/*
 * Keeps an in-memory map from module id to key name. fromJson fills the map and toJson reads it
 * back, and setBinding and toggleByBinding call ClientController.save after each change.
 * toggleByBinding flips every registered module bound to the pressed key name and shows an overlay
 * message for each one. findConflicts collects other users of a key name from four places: this
 * map, the menu key, module keybind settings and the game's own key bindings.
 */
package dev.amethyst.client.module;

import com.google.gson.JsonObject;

import dev.amethyst.client.util.ClientHelper;
import dev.amethyst.client.config.ClientController;
import dev.amethyst.client.config.setting.KeybindSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Key bindings that toggle modules, keyed by module id.
 */
public final class ModuleBindings {
    /**
     * No value here is empty, because setBinding and fromJson both drop empty key names, so having
     * an entry means the module is bound.
     */
    private static final Map<String, String> bindings = new HashMap<>();

    private ModuleBindings() {}

    /** The module's bound key name, or "" if unbound. */
    public static String getValue(String moduleId) {
        return bindings.getOrDefault(moduleId, "");
    }

    public static void setBinding(String moduleId, String keyName) {
        // A null or empty key name unbinds the module. save still runs even when the id had no
        // binding.
        if (keyName == null || keyName.isEmpty()) {
            bindings.remove(moduleId);
        } else {
            bindings.put(moduleId, keyName);
        }
        ClientController.save();
    }

    /** Toggles every module bound to the given key name, while no screen is open and a player exists. */
    public static void toggleByBinding(String keyName) {
        // Returns early when nothing is bound, when a screen is open or when field_1724 is null,
        // so no modules are toggled in those states.
        if (bindings.isEmpty() || ClientHelper.getCurrentScreen() != null || class_310.method_1551().field_1724 == null) {
            return;
        }
        // Several modules can share one key. Each match toggles and saves on its own, so with two
        // modules bound to "K" both flip, and the overlay ends up showing the last one's message.
        for (var entry : bindings.entrySet()) {
            if (!entry.getValue().equals(keyName)) {
                continue;
            }
            var moduleEntry = ModuleRegistry.get(entry.getKey());
            // Ids that the registry doesn't know are skipped but stay in the map.
            if (moduleEntry == null) {
                continue;
            }
            boolean enabled = !moduleEntry.isEnabled();
            moduleEntry.getState().setEnabled(enabled);
            ClientController.save();
            // The text reads like "Name: on" or "Name: off", and its colour is one of two values
            // chosen by the new state.
            ClientHelper.setOverlayMessage(class_2561.method_43470(moduleEntry.info.getName() + (enabled ? ": on" : ": off")).method_54663(enabled ? 0xB48CF0 : 0xA8ADB3));
        }
    }

    /**
     * Returns the names of other features already using the given key name (empty if free).
     *
     * @param moduleId the module being (re)bound, excluded from the check so re-binding its current key works
     */
    public static List<String> findConflicts(String moduleId, String keyName) {
        var conflicts = new ArrayList<String>();
        // An empty key name means unbinding, which never conflicts.
        if (keyName == null || keyName.isEmpty()) {
            return conflicts;
        }
        for (var entry : bindings.entrySet()) {
            // Leaving out moduleId means rebinding a module to its current key reports no conflict
            // with itself.
            if (!entry.getKey().equals(moduleId) && entry.getValue().equals(keyName)) {
                var other = ModuleRegistry.get(entry.getKey());
                // Falls back to the raw id when the registry has no entry for it.
                conflicts.add(other != null ? other.info.getName() : entry.getKey());
            }
        }
        if (keyName.equals(ClientController.menuKey)) {
            conflicts.add("the Amethyst menu");
        }
        // The moduleId exclusion applies only to the bindings map, so this loop still reports the
        // module's own keybind settings.
        for (var entry : ModuleRegistry.getEntries()) {
            var module = entry.getModule();
            if (module == null) {
                continue;
            }
            for (var setting : module.getSettings()) {
                if (setting instanceof KeybindSetting keybind && keyName.equals(keybind.getKey())) {
                    conflicts.add(entry.info.getName() + " (" + setting.name + ")");
                }
            }
        }
        var client = class_310.method_1551();
        // When field_1690 is null, game bindings are skipped and only the mod-side conflicts are
        // returned.
        if (client.field_1690 != null) {
            for (var binding : client.field_1690.field_1839) {
                // A game binding counts as a match when its method_1428 string equals keyName. Its
                // label comes from method_1431, resolved as translatable text.
                if (keyName.equals(binding.method_1428())) {
                    conflicts.add("Minecraft: " + class_2561.method_43471(binding.method_1431()).getString());
                }
            }
        }
        return conflicts;
    }

    public static JsonObject toJson() {
        var json = new JsonObject();
        bindings.forEach(json::addProperty);
        return json;
    }

    public static void fromJson(JsonObject json) {
        // The map is cleared first, so a null object leaves nothing bound, and ids missing from
        // the JSON lose their old binding.
        bindings.clear();
        if (json == null) {
            return;
        }
        for (var key : json.keySet()) {
            // Skips values that aren't primitives and empty strings, which keeps the rule that no
            // stored value is empty.
            if (json.get(key).isJsonPrimitive() && !json.get(key).getAsString().isEmpty()) {
                bindings.put(key, json.get(key).getAsString());
            }
        }
    }
}
