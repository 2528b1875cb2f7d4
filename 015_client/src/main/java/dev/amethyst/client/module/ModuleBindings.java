/*
 * Keeps one binding token per module id, saves and restores the map as a JSON object, toggles
 * bound modules when a token is pressed, and lists every other slot that uses the same token.
 * Tokens are matched by plain string equality. Each change made through setBinding or a press
 * calls SettingsManager.markDirty. fromJson replaces the whole map.
 */
package dev.amethyst.client.module;

import com.google.gson.JsonObject;

import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.SettingTypes.StringSetting;
import dev.amethyst.client.helper.ClientHooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;

/** Module enable/disable bindings: persistence and the key dispatch hook */
public final class ModuleBindings {
    /**
     * Module id to token. A module has at most one token, but one token may be shared by several
     * modules, and a single press toggles all of them.
     */
    private static final Map<String, String> bindings = new HashMap<>();

    private ModuleBindings() {
    }

    /** Binding token for a module, empty when none. */
    public static String getBinding(String moduleId) {
        return bindings.getOrDefault(moduleId, "");
    }

    /** Empty or null clears the binding */
    public static void setBinding(String moduleId, String binding) {
        if (binding == null || binding.isEmpty()) {
            bindings.remove(moduleId);
        } else {
            bindings.put(moduleId, binding);
        }
        SettingsManager.markDirty();
    }

    /** Toggles every module bound to the pressed binding while in game with no screen open. */
    public static void onBindingPressed(String binding) {
        // Presses do nothing while a screen is open or while no module has a binding.
        if (bindings.isEmpty() || ClientHooks.getCurrentScreen() != null) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 == null) {
            return; // no player yet
        }
        for (var entry : bindings.entrySet()) {
            if (!entry.getValue().equals(binding)) {
                continue;
            }
            // A stored id with no registered module is skipped but stays in the map.
            ModuleRegistry.Entry moduleEntry = ModuleRegistry.getEntry(entry.getKey());
            if (moduleEntry == null) {
                continue;
            }
            // Entry.isEnabled is false before the module exists, so the first press on a module
            // that was never created enables it, and getModule creates it with its saved settings.
            boolean enable = !moduleEntry.isEnabled();
            moduleEntry.getModule().setEnabled(enable);
            SettingsManager.markDirty();
            ClientHooks.setActionBar(class_2561.method_43470(moduleEntry.info.name() + (enable ? ": on" : ": off"))
                .method_54663(enable ? 0xB48CF0 : 0xA8ADB3));
        }
    }

    /**
     * Human readable binding slots a key press would collide with:
     * other modules, module settings, the menu key and vanilla bindings.
     */
    public static List<String> findConflicts(String moduleId, String binding) {
        List<String> out = new ArrayList<>();
        if (binding == null || binding.isEmpty()) {
            return out;
        }
        for (var entry : bindings.entrySet()) {
            // The module being bound is left out, so keeping its current token reports no
            // conflict.
            if (!entry.getKey().equals(moduleId) && entry.getValue().equals(binding)) {
                ModuleRegistry.Entry moduleEntry = ModuleRegistry.getEntry(entry.getKey());
                out.add(moduleEntry != null ? moduleEntry.info.name() : entry.getKey());
            }
        }
        if (binding.equals(SettingsManager.menuKey)) {
            out.add("the Amethyst menu");
        }
        for (ModuleRegistry.Entry moduleEntry : ModuleRegistry.getEntries()) {
            // getExistingModule avoids creating modules just for this scan, so settings of modules
            // that were never created are not checked.
            Module module = moduleEntry.getExistingModule();
            if (module == null) {
                continue;
            }
            for (Setting setting : module.getComponents()) {
                // Any string setting whose value equals the token counts, whatever that setting
                // holds.
                if (setting instanceof StringSetting stringSetting && binding.equals(stringSetting.stringValue())) {
                    out.add(moduleEntry.info.name() + " (" + setting.displayName + ")");
                }
            }
        }
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1690 != null) {
            for (class_304 keyMapping : minecraft.field_1690.field_1839) {
                if (binding.equals(keyMapping.method_1428())) {
                    out.add("Minecraft: " + class_2561.method_43471(keyMapping.method_1431()).getString());
                }
            }
        }
        return out;
    }

    /** Config subtree: module id to binding token. */
    public static JsonObject toJson() {
        JsonObject root = new JsonObject();
        // Each entry becomes a string property named by the module id.
        bindings.forEach(root::addProperty);
        return root;
    }

    public static void fromJson(JsonObject root) {
        bindings.clear();
        if (root == null) {
            return;
        }
        for (String key : root.keySet()) {
            // Non-primitive and empty values are dropped, which matches setBinding treating an
            // empty token as no binding.
            if (root.get(key).isJsonPrimitive() && !root.get(key).getAsString().isEmpty()) {
                bindings.put(key, root.get(key).getAsString());
            }
        }
    }
}
