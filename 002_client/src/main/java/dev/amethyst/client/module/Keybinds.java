package dev.amethyst.client.module;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.amethyst.client.config.ModConfig;
import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.setting.KeyBindSetting;
import dev.amethyst.client.ui.CameraSource;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;

/**
 * Keybinds that toggle {@link Module}s.
 *
 * <p>A bind is stored as the translation key of the bound key.
 */
public final class Keybinds {

    /**
     * Private constructor - all state is static.
     */
    private Keybinds() {
    }

    /**
     * Map of module id to their bound translation key.
     */
    private static final Map<String, String> bindings = new HashMap<>();

    /**
     * @param moduleId The id of the wanted module to get the bind for.
     * @return The translation key the module is bound to, or {@code ""} when unbound.
     */
    public static String getBinding(String moduleId) {
        // An unbound id yields an empty string, never null. This matches setBinding, where an
        // empty key means unbound.
        return bindings.getOrDefault(moduleId, "");
    }

    /**
     * Binds a module to a translation key, or unbinds it when {@code translationKey} is {@code null}/empty. Persists the change.
     *
     * @param moduleId       The id of the module to bind.
     * @param translationKey The translation key of the activation key. Pass an empty string to unbind.
     */
    public static void setBinding(String moduleId, String translationKey) {
        // Null and empty both unbind, so the map never holds an empty value. fromJson keeps the
        // same rule.
        if (translationKey == null || translationKey.isEmpty()) {
            bindings.remove(moduleId);
        } else {
            bindings.put(moduleId, translationKey);
        }
        // Saves on every call, even when removing an id that was never bound.
        ModConfig.save();
    }

    /**
     * Toggles every module bound to the given key. Skipped while a screen is open or no player is present,
     * so typing in a menu can't toggle a module.
     *
     * @param translationKey The translation key of the pressed key.
     */
    public static void triggerBinding(String translationKey) {
        // The empty-map check is the cheapest and runs first. A key press while a screen is open
        // or field_1724 is null toggles nothing.
        if (bindings.isEmpty() || CameraSource.getScreen() != null
                || class_310.method_1551().field_1724 == null) {
            return;
        }
        // Several modules may share one key. Each is toggled, in HashMap iteration order, which is
        // unspecified.
        for (Map.Entry<String, String> entry : bindings.entrySet()) {
            if (!entry.getValue().equals(translationKey)) {
                continue;
            }
            // Ids with no registered module are skipped but stay in the map.
            ModuleRegistry.ModuleEntry module = ModuleRegistry.get(entry.getKey());
            if (module == null) {
                continue;
            }
            // Read from the entry, so a module never constructed counts as off. getOrCreate then
            // builds it and switches it on.
            boolean enabled = !module.isEnabled();
            module.getOrCreate().setEnabled(enabled);
            // Saves once per toggled module, not once per key press.
            ModConfig.save();
            CameraSource.showMessage(class_2561
                    .method_43470(module.info.name() + (enabled ? ": on" : ": off"))
                    .method_54663(enabled ? 0xB48CF0 : 0xA8ADB3));
        }
    }

    /**
     * Which consumers are configured for the same keybind.
     *
     * @param moduleId Module being configured - excluded from the result - or {@code ""}.
     * @param translationKey The translation key to look up.
     * @return Human-readable labels of everything else bound to {@code translationKey}: modules,
     *         Amethyst's own menu, module key settings and Minecraft binds.
     */
    public static List<String> describeBindings(String moduleId, String translationKey) {
        List<String> descriptions = new ArrayList<>();
        if (translationKey == null || translationKey.isEmpty()) {
            return descriptions;
        }
        for (Map.Entry<String, String> entry : bindings.entrySet()) {
            // The module being configured is left out, so it is not reported as conflicting with
            // itself.
            if (entry.getKey().equals(moduleId) || !entry.getValue().equals(translationKey)) {
                continue;
            }
            ModuleRegistry.ModuleEntry module = ModuleRegistry.get(entry.getKey());
            // Falls back to the raw id when that id is not registered.
            descriptions.add(module != null ? module.info.name() : entry.getKey());
        }
        if (translationKey.equals(ModConfig.menuKey)) {
            descriptions.add("the Amethyst menu");
        }
        for (ModuleRegistry.ModuleEntry module : ModuleRegistry.all()) {
            // Only constructed modules are checked. Key settings of modules never created are not
            // reported.
            Module instance = module.getInstance();
            if (instance == null) {
                continue;
            }
            for (Setting<?> setting : instance.getSettings()) {
                if (setting instanceof KeyBindSetting keybind &&
                        translationKey.equals(keybind.getValue())) {
                    descriptions.add(module.info.name() + " (" + setting.name + ")");
                }
            }
        }
        class_310 client = class_310.method_1551();
        // While field_1690 is null, no game binds are listed.
        if (client.field_1690 != null) {
            for (class_304 keyMapping : client.field_1690.field_1839) {
                if (translationKey.equals(keyMapping.method_1428())) {
                    descriptions.add("Minecraft: " + class_2561.method_43471(
                            keyMapping.method_1431()).getString());
                }
            }
        }
        return descriptions;
    }

    /**
     * Serializer.
     *
     * @return The bindings as a JSON object.
     */
    public static JsonObject toJson() {
        JsonObject object = new JsonObject();
        bindings.forEach(object::addProperty);
        return object;
    }

    /**
     * Deserializer.
     *
     * @param object The object to deserialize.
     */
    public static void fromJson(JsonObject object) {
        // Cleared first, so a null object leaves no bindings at all rather than the previous ones.
        bindings.clear();
        if (object == null) {
            return;
        }
        for (String key : object.keySet()) {
            // Non-primitive and empty values are dropped, keeping the rule that the map holds no
            // empty key.
            if (object.get(key).isJsonPrimitive() && !object.get(key).getAsString().isEmpty()) {
                bindings.put(key, object.get(key).getAsString());
            }
        }
    }
}
