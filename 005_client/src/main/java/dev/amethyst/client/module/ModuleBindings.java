/*
 * Keeps one shared map from module id to key name. toggleBoundModules reads it to flip every
 * module bound to a pressed key. describeBindings scans it, along with the menu key, instantiated
 * modules' string settings and the game's key mappings, to list other users of a key. setBinding
 * and fromJson never store an empty key. Each change through setBinding or a toggle calls
 * ProfileManager.markDirty, so the map is saved through toJson.
 */
package dev.amethyst.client.module;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.amethyst.client.config.ProfileManager;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.Settings.StringSetting;
import dev.amethyst.client.gui.ScreenManager;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;

/**
 * Binds keys to modules: pressing a bound key while no screen is open toggles
 * the module. Bindings are saved and loaded as JSON.
 */
public final class ModuleBindings {
    private static final Map<String, String> bindings = new HashMap<>();

    private ModuleBindings() {
    }

    public static String getBinding(String moduleId) {
        // An unbound module yields "", the same value setBinding treats as a clear.
        return bindings.getOrDefault(moduleId, "");
    }

    /** Binds a key to a module, or pass "" to clear it. */
    public static void setBinding(String moduleId, String key) {
        if (key == null || key.isEmpty()) {
            bindings.remove(moduleId);
        } else {
            bindings.put(moduleId, key);
        }
        // The profile is marked dirty even when the stored value did not change.
        ProfileManager.markDirty();
    }

    /** Toggles every module bound to the key, if no screen is open and a player exists. */
    public static void toggleBoundModules(String key) {
        if (bindings.isEmpty() || ScreenManager.getCurrentScreen() != null
                || class_310.method_1551().field_1724 == null) {
            return;
        }
        // Several modules may share one key, and each one is toggled in this loop. Ids with no
        // registered entry are skipped.
        for (Map.Entry<String, String> entry : bindings.entrySet()) {
            if (entry.getValue().equals(key)) {
                ModuleRegistry.Entry module = ModuleRegistry.getEntry(entry.getKey());
                if (module == null) {
                    continue;
                }
                // isModuleEnabled is false for a module never created, so the first press turns it
                // on. getModule creates the instance at that point.
                boolean newState = !module.isModuleEnabled();
                module.getModule().setEnabled(newState);
                ProfileManager.markDirty();
                ScreenManager.show(class_2561
                    .method_43470(module.info.getName() + (newState ? ": on" : ": off"))
                    .method_54663(newState ? 0xB48CF0 : 0xA8ADB3));
            }
        }
    }

    /** Everything already using the given key, for conflict warnings. */
    public static List<String> describeBindings(String moduleId, String key) {
        List<String> users = new ArrayList<>();
        if (key == null || key.isEmpty()) {
            return users;
        }
        for (Map.Entry<String, String> entry : bindings.entrySet()) {
            // The asking module's own binding is left out so it is not reported against itself.
            // Ids that are no longer registered are reported by their raw id.
            if (!entry.getKey().equals(moduleId) && entry.getValue().equals(key)) {
                ModuleRegistry.Entry module = ModuleRegistry.getEntry(entry.getKey());
                users.add(module != null ? module.info.getName() : entry.getKey());
            }
        }
        if (key.equals(ProfileManager.menuKey)) {
            users.add("the Amethyst menu");
        }
        for (ModuleRegistry.Entry module : ModuleRegistry.getEntries()) {
            // Only modules that already have an instance are checked; peekModule avoids creating
            // them here. String settings of never-created modules are therefore not seen, while
            // the asking module's own string settings are included.
            Module instance = module.peekModule();
            if (instance == null) {
                continue;
            }
            for (Setting<?> setting : instance.getSettings()) {
                if (setting instanceof StringSetting keySetting
                        && key.equals(keySetting.getValue())) {
                    users.add(module.info.getName() + " (" + setting.name + ")");
                }
            }
        }
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1690 != null) {
            for (class_304 keyMapping : minecraft.field_1690.field_1839) {
                if (key.equals(keyMapping.method_1428())) {
                    users.add("Minecraft: " + class_2561.method_43471(keyMapping.method_1431()).getString());
                }
            }
        }
        return users;
    }

    public static JsonObject toJson() {
        JsonObject object = new JsonObject();
        bindings.forEach(object::addProperty);
        return object;
    }

    public static void fromJson(JsonObject object) {
        // Clearing first means a null object leaves no bindings at all. Non-primitive and empty
        // values are dropped.
        bindings.clear();
        if (object == null) {
            return;
        }
        for (String moduleId : object.keySet()) {
            if (object.get(moduleId).isJsonPrimitive()
                    && !object.get(moduleId).getAsString().isEmpty()) {
                bindings.put(moduleId, object.get(moduleId).getAsString());
            }
        }
    }
}
