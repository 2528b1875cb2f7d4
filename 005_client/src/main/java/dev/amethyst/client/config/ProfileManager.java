/*
 * Persists client-wide options and per-profile module state as JSON under the game's config
 * directory. load reads client.json into the public static fields, then reads the active profile
 * file and pushes its module enable flags, setting values, HUD placements and hotkeys into the
 * registry through applyState. save does the reverse through buildState and writes both files.
 * Edits elsewhere call markDirty and rely on a later saveIfDirty to flush them. All state is
 * static and shared, and file read and write failures are logged to stderr instead of thrown.
 */
package dev.amethyst.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleBindings;
import dev.amethyst.client.module.ModuleRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Named config profiles. One flat JSON holds only client-level values
 * plus the name of the active profile; each profile is a separate file under
 * {@code config/amethyst/profiles/}.
 *
 * <p>client.json fields: {@code profile} (active name), {@code menuKey}, {@code hudUiFont},
 * {@code online}, {@code badges}, {@code menuStyle}, {@code ownNameTag},
 * {@code panorama}.
 */
public final class ProfileManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Path amethystDir = FabricLoader.getInstance().getConfigDir().resolve("amethyst");
    private static final Path profilesDir = amethystDir.resolve("profiles");
    private static final Path clientConfigFile = amethystDir.resolve("client.json");

    /** Client data directory. */
    public static final Path baseDir = amethystDir;

    /**
     * Name of the active profile, which is also the file stem under profilesDir; load and
     * switchProfile pass it through sanitizeName, so it holds only letters, digits, spaces,
     * underscores and hyphens.
     */
    private static String currentProfile = "Default";

    /** Translation key of the menu hotkey. */
    public static String menuKey = "key.keyboard.right.shift";

    public static boolean hudUiFont = false;
    public static boolean onlineEnabled = true;

    /** Whether player badges are shown. */
    public static boolean badgesEnabled = true;

    /**
     * After load this is only "amethyst" or "minecraft"; any other stored value is read back as
     * "amethyst".
     */
    public static String menuStyle = "amethyst";

    /** Whether your own name tag is rendered. */
    public static boolean ownNameTag = true;

    /** Selected panorama backdrop. */
    public static String panorama = "default";

    /** Set while changes are pending that have not been written yet. */
    private static boolean dirty;

    private ProfileManager() {
    }

    public static String getCurrentProfile() {
        return currentProfile;
    }

    /** Stage current state for the next {@link #saveIfDirty()} call. */
    public static void markDirty() {
        dirty = true;
    }

    /** Load client.json, the active profile, and apply it to the modules. */
    public static void load() {
        JsonObject root = readJson(clientConfigFile);
        if (root != null) {
            if (root.has("profile")) currentProfile = sanitizeName(root.get("profile").getAsString());
            // Only a JSON string replaces the default key; a stored number or boolean is ignored.
            if (root.has("menuKey") && root.get("menuKey").getAsJsonPrimitive().isString()) {
                menuKey = root.get("menuKey").getAsString();
            }
            if (root.has("hudUiFont")) hudUiFont = root.get("hudUiFont").getAsBoolean();
            if (root.has("online")) onlineEnabled = root.get("online").getAsBoolean();
            if (root.has("badges")) badgesEnabled = root.get("badges").getAsBoolean();
            if (root.has("menuStyle") && root.get("menuStyle").isJsonPrimitive()) {
                String value = root.get("menuStyle").getAsString();
                menuStyle = "minecraft".equals(value) ? "minecraft" : "amethyst";
            }
            if (root.has("ownNameTag")) ownNameTag = root.get("ownNameTag").getAsBoolean();
            if (root.has("panorama") && root.get("panorama").getAsJsonPrimitive().isString()) {
                panorama = root.get("panorama").getAsString();
            }
        }
        // Runs even when client.json is missing or unreadable. A missing profile file yields null,
        // which applyState treats as an empty profile, so modules fall back to their default
        // enabled state and settings reset.
        applyState(readJson(profilePath(currentProfile)));
    }

    /** Save the current profile, switch, and apply. */
    public static void switchProfile(String name) {
        // Saving first writes pending edits under the old profile before currentProfile changes;
        // otherwise they would end up in the new profile's file or be lost.
        save();
        currentProfile = sanitizeName(name);
        applyState(readJson(profilePath(currentProfile)));
        markDirty();
        // The second save records the new active name in client.json and writes the freshly
        // applied state to the new profile file, creating it when the name was new.
        save();
    }

    /** Flush staged edits, if any. */
    public static void saveIfDirty() {
        if (dirty) save();
    }

    /** Write client.json + the active profile to disk. */
    public static void save() {
        // Cleared before writing, so a failed write is not retried by saveIfDirty; writeJson only
        // logs failures.
        dirty = false;
        JsonObject root = new JsonObject();
        root.addProperty("profile", currentProfile);
        root.addProperty("menuKey", menuKey);
        root.addProperty("hudUiFont", hudUiFont);
        root.addProperty("online", onlineEnabled);
        root.addProperty("badges", badgesEnabled);
        root.addProperty("menuStyle", menuStyle);
        root.addProperty("ownNameTag", ownNameTag);
        root.addProperty("panorama", panorama);
        writeJson(clientConfigFile, root);
        writeJson(profilePath(currentProfile), buildState());
    }

    // -- profile management ---------------------------------------------------

    public static List<String> listProfiles() {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(profilesDir)) {
            try (Stream<Path> paths = Files.list(profilesDir)) {
                // Strips the five-character ".json" suffix, so "PvP.json" lists as "PvP"; other
                // files, including leftover ".json.part" files, are skipped.
                paths.map(path -> path.getFileName().toString())
                        .filter(name -> name.endsWith(".json"))
                        .map(name -> name.substring(0, name.length() - 5))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .forEach(names::add);
            } catch (IOException e) {
                System.err.println("[amethyst] cannot list profiles: " + e);
            }
        }
        // The active profile is put first when no file with its exact name exists yet, as with
        // "Default" on a fresh install; the check is case-sensitive.
        if (!names.contains(currentProfile)) names.add(0, currentProfile);
        return names;
    }

    /** Create a profile from the current settings; returns the actual name used. */
    public static String createProfile(String requested) {
        // The resulting name differs from every existing profile file and, ignoring case, from the
        // active profile, so creating a profile does not overwrite one.
        String name = uniqueName(sanitizeName(requested));
        writeJson(profilePath(name), buildState());
        return name;
    }

    /** Delete a profile file; the active one is protected. */
    public static void deleteProfile(String name) {
        // Exact, case-sensitive comparison; the active profile's file is kept.
        if (name.equals(currentProfile)) return;
        try {
            Files.deleteIfExists(profilePath(name));
        } catch (IOException e) {
            System.err.println("[amethyst] cannot delete profile: " + e);
        }
    }

    /** Serialize the current state as a profile document. */
    public static String exportConfig() {
        JsonObject root = buildState();
        // Marker added only to exported text; importConfig does not check it and requires only a
        // "modules" key.
        root.addProperty("amethystProfile", 1);
        return GSON.toJson(root);
    }

    /** Import JSON as a new profile; returns its name, or null if invalid. */
    public static String importConfig(String json, String requestedName) {
        try {
            JsonElement element = JsonParser.parseString(json);
            // Any object with a "modules" key is accepted and written as-is; applyState later
            // treats a non-object "modules" value as empty.
            if (!element.isJsonObject() || !element.getAsJsonObject().has("modules")) return null;
            String name = uniqueName(sanitizeName(requestedName));
            writeJson(profilePath(name), element.getAsJsonObject());
            return name;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // -- state I/O ------------------------------------------------------------

    private static JsonObject buildState() {
        JsonObject modules = new JsonObject();
        for (ModuleRegistry.Entry entry : ModuleRegistry.getEntries()) {
            Module module = entry.peekModule();
            if (module == null) {
                // Not loaded: record default-enabled modules as disabled.
                if (entry.info.isEnabledByDefault()) {
                    JsonObject defaults = new JsonObject();
                    defaults.addProperty("enabled", false);
                    modules.add(entry.info.getId(), defaults);
                }
                continue;
            }

            JsonObject moduleData = new JsonObject();
            moduleData.addProperty("enabled", module.isEnabled());

            JsonObject settings = new JsonObject();
            for (Setting<?> setting : module.getSettings()) {
                // Headers carry no value; their toJson is JSON null.
                if (setting instanceof Settings.SectionHeader) continue;
                settings.add(setting.id, setting.toJson());
            }
            moduleData.add("settings", settings);

            if (module instanceof HudModule hud) {
                moduleData.add("hud", hud.placement.toJson());
            }
            modules.add(entry.info.getId(), moduleData);
        }
        JsonObject state = new JsonObject();
        state.add("modules", modules);
        state.add("hotkeys", ModuleBindings.toJson());
        return state;
    }

    private static void applyState(JsonObject state) {
        // Missing or malformed sections become empty, so a null state resets every loaded module
        // to defaults and disables modules that are off by default.
        JsonObject modules = state != null && state.has("modules") && state.get("modules").isJsonObject()
                ? state.getAsJsonObject("modules") : new JsonObject();
        // null is passed on when the profile has no hotkeys object.
        ModuleBindings.fromJson(state != null && state.has("hotkeys") && state.get("hotkeys").isJsonObject()
                ? state.getAsJsonObject("hotkeys") : null);
        for (ModuleRegistry.Entry entry : ModuleRegistry.getEntries()) {
            JsonObject moduleData = modules.has(entry.info.getId()) && modules.get(entry.info.getId()).isJsonObject()
                    ? modules.getAsJsonObject(entry.info.getId()) : null;
            // An explicit "enabled" flag wins; otherwise the module's declared default decides.
            boolean shouldEnable = moduleData != null && moduleData.has("enabled")
                    ? moduleData.get("enabled").getAsBoolean()
                    : entry.info.isEnabledByDefault();
            if (!shouldEnable && entry.peekModule() == null) continue;  // keep features absent unless enabled

            // Reached when the module should be on or is already loaded, so a loaded module is
            // still updated before being turned off.
            Module module = entry.getModule();
            for (Setting<?> setting : module.getSettings()) {
                if (moduleData != null && moduleData.has("settings")
                        && moduleData.getAsJsonObject("settings").has(setting.id)) {
                    setting.fromJson(moduleData.getAsJsonObject("settings").get(setting.id));
                } else {
                    // Settings absent from the profile are reset rather than kept, so values from
                    // the previous profile do not carry over on a switch.
                    setting.reset();
                }
            }
            if (module instanceof HudModule hud && moduleData != null && moduleData.has("hud")) {
                hud.placement.fromJson(moduleData.getAsJsonObject("hud"));
            }
            module.setEnabled(shouldEnable);  // last, after the settings are applied
        }
    }

    private static Path profilePath(String name) {
        return profilesDir.resolve(name + ".json");
    }

    private static String sanitizeName(String raw) {
        // Drops every character outside letters, digits, space, underscore and hyphen after
        // trimming, e.g. "  My/Profile!  " becomes "MyProfile"; null, or input with nothing left,
        // becomes "Profile".
        String name = raw == null ? "" : raw.trim().replaceAll("[^A-Za-z0-9 _-]", "");
        if (name.isEmpty()) name = "Profile";
        // Capped at 32 characters.
        return name.length() > 32 ? name.substring(0, 32) : name;
    }

    private static String uniqueName(String base) {
        String name = base;
        int suffix = 2;
        // Appends " 2", " 3", … to the base until nothing matches, e.g. with "PvP.json" present,
        // "PvP" becomes "PvP 2", or "PvP 3" if that file also exists.
        while (Files.exists(profilePath(name)) || name.toLowerCase(Locale.ROOT).equals(currentProfile.toLowerCase(Locale.ROOT))) {
            name = base + " " + suffix++;
        }
        return name;
    }

    private static JsonObject readJson(Path path) {
        try {
            // A missing file is a normal null, not an error.
            if (!Files.exists(path)) return null;
            JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            // A top-level array or primitive is treated like a missing file.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            System.err.println("[amethyst] cannot read " + path + ": " + e);
            return null;
        }
    }

    private static void writeJson(Path path, JsonObject root) {
        try {
            Files.createDirectories(path.getParent());
            // Writes to a ".part" sibling and then moves it over the target, so a crash mid-write
            // leaves the previous file intact instead of a truncated one. If the filesystem cannot
            // move atomically, the move throws and the write is logged and dropped.
            Path part = path.resolveSibling(path.getFileName() + ".part");
            Files.writeString(part, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(part, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("[amethyst] cannot write " + path + ": " + e);
        }
    }
}
