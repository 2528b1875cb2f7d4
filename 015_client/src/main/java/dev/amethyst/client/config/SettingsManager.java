/*
 * Persists client-wide options in client.json and per-profile module state in
 * profiles/<name>.json, inside an amethyst folder in the Fabric config directory. Changes call
 * markDirty; saveIfDue or saveIfDirty later call save, which builds both JSON objects on the
 * calling thread and hands the writing to a single background thread, and flush or awaitWrites
 * wait for that queue. Applying a profile loads settings into modules that exist or are enabled,
 * and parks the data of disabled, never-created ones in pendingModules until applyPending receives
 * the module. Profile names are cleaned and made unique before they become file names.
 */
package dev.amethyst.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleBindings;
import dev.amethyst.client.module.ModuleRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class SettingsManager {
   /**
    * Pretty printing makes saved and exported JSON indented over several lines.
    */
   private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
   private static final Path amethystDir = FabricLoader.getInstance().getConfigDir().resolve("amethyst");
   private static final Path profilesDir = amethystDir.resolve("profiles");
   private static final Path settingsFile = amethystDir.resolve("client.json");
   public static final Path configDir = amethystDir;
   /**
    * Active profile name; it picks the profile file that save and load use and is written into
    * client.json.
    */
   private static String currentProfile = "Default";
   public static String menuKey = "key.keyboard.right.shift";
   public static String hubDesign = "blend";
   public static String hubBackground = "themed";
   public static int hubHints;
   public static boolean hudUiFont = false;
   public static boolean online = true;
   public static boolean badges = true;
   public static boolean ownNameTag = true;
   public static String panorama = "default";
   public static boolean packClearGlass = false;
   public static boolean packIncompatible = true;
   public static boolean packColoredString = false;
   public static boolean packTransparent = false;
   public static boolean packPreviews = true;
   public static String loadingScreen = "auto";
   /**
    * dirty and lastChangeNanos drive the delayed save; 1500000000 ns is 1.5 seconds.
    */
   private static boolean dirty;
   private static long lastChangeNanos;
   private static final long SAVE_DELAY_NANOS = 1500000000L;

   /**
    * Returns the fallback when the key is missing or its value cannot be read as a boolean, for
    * example an object or array.
    */
   private static boolean readBoolean(JsonObject json, String key, boolean fallback) {
      try {
         return json.has(key) ? json.get(key).getAsBoolean() : fallback;
      } catch (RuntimeException e) {
         return fallback;
      }
   }

   /**
    * True only for a string primitive, so numbers or booleans under these keys are ignored.
    */
   private static boolean hasStringProperty(JsonObject json, String key) {
      return json.has(key) && json.get(key).isJsonPrimitive() && json.get(key).getAsJsonPrimitive().isString();
   }

   private SettingsManager() {
   }

   public static String getProfile() {
      return currentProfile;
   }

   /**
    * Each call restarts the delay, so a run of changes postpones saving until 1.5 seconds after
    * the last one.
    */
   public static void markDirty() {
      dirty = true;
      lastChangeNanos = System.nanoTime();
   }

   // Saves only once the settings have been left unchanged for the delay.
   public static void saveIfDue() {
      // Marked at 0 s, a call at 1.0 s does nothing and one at 1.6 s saves.
      if (dirty && System.nanoTime() - lastChangeNanos >= SAVE_DELAY_NANOS) {
         save();
      }
   }

   /**
    * The parked JSON is removed from the map and applied, so later calls with the same key do
    * nothing.
    */
   public static void applyPending(String name, Module module) {
      JsonObject saved = pendingModules.remove(name);
      if (saved != null) {
         applySettings(module, saved);
      }
   }

   public static void load() {
      // A missing or unreadable client.json keeps the field defaults; each key is read only when
      // its type fits, otherwise the current value stays.
      JsonObject file = readJson(settingsFile);
      if (file != null) {
         if (hasStringProperty(file, "profile")) {
            // Sanitized because the name becomes a file name under profiles.
            currentProfile = sanitizeName(file.get("profile").getAsString());
         }

         if (hasStringProperty(file, "hubDesign")) {
            hubDesign = file.get("hubDesign").getAsString();
         }

         if (hasStringProperty(file, "hubBackground")) {
            hubBackground = file.get("hubBackground").getAsString();
         }

         if (file.has("hubHints") && file.get("hubHints").isJsonPrimitive() && file.get("hubHints").getAsJsonPrimitive().isNumber()) {
            hubHints = file.get("hubHints").getAsInt();
         }

         if (hasStringProperty(file, "menuKey")) {
            menuKey = file.get("menuKey").getAsString();
         }

         hudUiFont = readBoolean(file, "hudUiFont", hudUiFont);
         online = readBoolean(file, "online", online);
         badges = readBoolean(file, "badges", badges);
         ownNameTag = readBoolean(file, "ownNameTag", ownNameTag);
         if (hasStringProperty(file, "panorama")) {
            panorama = file.get("panorama").getAsString();
         }

         packIncompatible = readBoolean(file, "packIncompatible", packIncompatible);
         packColoredString = readBoolean(file, "packColoredString", packColoredString);
         packClearGlass = readBoolean(file, "packClearGlass", packClearGlass);
         packTransparent = readBoolean(file, "packTransparent", packTransparent);
         packPreviews = readBoolean(file, "packPreviews", packPreviews);
         // Any primitive is taken here, so a number or boolean is stored as its text.
         if (file.has("loadingScreen") && file.get("loadingScreen").isJsonPrimitive()) {
            loadingScreen = file.get("loadingScreen").getAsString();
         }
      }

      // Runs even without client.json; a missing profile file counts as empty and every module
      // gets its defaults.
      applyState(readJson(profileFile(currentProfile)));
   }

   public static void switchProfile(String name) {
      // Flushing first saves the old profile under its own name while currentProfile still points
      // at it.
      flush();
      currentProfile = sanitizeName(name);
      applyState(readJson(profileFile(currentProfile)));
      dirty = true;
      // The second flush writes client.json with the new profile name and writes the profile file,
      // creating it if it was missing.
      flush();
   }

   public static void saveIfDirty() {
      if (dirty) {
         save();
      }
   }

   /**
    * Saves unconditionally, even when nothing is dirty, then blocks up to 10 seconds for the
    * writes.
    */
   public static void flush() {
      save();
      awaitWrites();
   }

   // Queues an empty task and waits for it, so every earlier write has finished.
   public static void awaitWrites() {
      // A timeout, interruption or failure is only logged; the caller carries on while writes may
      // still be running.
      try {
         writeExecutor.submit(() -> {
         }).get(10L, TimeUnit.SECONDS);
      } catch (Exception e) {
         System.err.println("[amethyst] settings not written in time: " + e);
      }
   }

   private static void save() {
      // Cleared first, so any change after this call marks the state dirty again.
      dirty = false;
      JsonObject file = new JsonObject();
      file.addProperty("profile", currentProfile);
      file.addProperty("menuKey", menuKey);
      file.addProperty("hubDesign", hubDesign);
      file.addProperty("hubBackground", hubBackground);
      file.addProperty("hubHints", hubHints);
      file.addProperty("hudUiFont", hudUiFont);
      file.addProperty("online", online);
      file.addProperty("badges", badges);
      file.addProperty("ownNameTag", ownNameTag);
      file.addProperty("panorama", panorama);
      file.addProperty("packIncompatible", packIncompatible);
      file.addProperty("packColoredString", packColoredString);
      file.addProperty("packClearGlass", packClearGlass);
      file.addProperty("packTransparent", packTransparent);
      file.addProperty("packPreviews", packPreviews);
      file.addProperty("loadingScreen", loadingScreen);
      // The profile snapshot and target path are taken now on the calling thread, so the task
      // writes this state to this profile even if settings or currentProfile change before it
      // runs.
      JsonObject profile = collectState();
      Path target = profileFile(currentProfile);
      // Both files go in one task, and with one worker thread tasks run in submission order, so a
      // later save never lands before an earlier one.
      writeExecutor.execute(() -> {
         writeJson(settingsFile, file);
         writeJson(target, profile);
      });
   }

   public static List<String> listProfiles() {
      List<String> names = new ArrayList<>();
      // A missing folder leaves only the current profile in the list.
      if (Files.isDirectory(profilesDir)) {
         try (Stream<Path> files = Files.list(profilesDir)) {
            // Names ending in .json lose those five characters, so "PvP.json" lists as "PvP".
            files.map(path -> path.getFileName().toString())
               .filter(name -> name.endsWith(".json"))
               .map(name -> name.substring(0, name.length() - 5))
               .sorted(String.CASE_INSENSITIVE_ORDER)
               .forEach(names::add);
         } catch (IOException e) {
            System.err.println("[amethyst] cannot list profiles: " + e);
         }
      }

      // The current profile is put first when it has no file yet, so it always appears.
      if (!names.contains(currentProfile)) {
         names.add(0, currentProfile);
      }

      return names;
   }

   /**
    * Writes a snapshot of the current state directly on the calling thread, not through the write
    * queue, and does not switch to the new profile.
    */
   public static String createProfile(String name) {
      String safe = uniqueProfileName(sanitizeName(name));
      writeJson(profileFile(safe), collectState());
      return safe;
   }

   public static void deleteProfile(String name) {
      // The active profile is never deleted; a missing file is not an error.
      if (!name.equals(currentProfile)) {
         try {
            Files.deleteIfExists(profileFile(name));
         } catch (IOException e) {
            System.err.println("[amethyst] cannot delete profile: " + e);
         }
      }
   }

   public static String exportConfig() {
      JsonObject out = collectState();
      // Marker added to exports; importConfig checks only for the modules key.
      out.addProperty("amethystProfile", 1);
      return gson.toJson(out);
   }

   public static String importConfig(String json, String name) {
      try {
         JsonElement parsed = JsonParser.parseString(json);
         // Any JSON object with a modules key is written unchanged as a new profile; parse errors
         // and any other input give null.
         if (parsed.isJsonObject() && parsed.getAsJsonObject().has("modules")) {
            String safe = uniqueProfileName(sanitizeName(name));
            writeJson(profileFile(safe), parsed.getAsJsonObject());
            return safe;
         } else {
            return null;
         }
      } catch (RuntimeException e) {
         return null;
      }
   }

   /**
    * Builds an object with modules and hotkeys from the registry: created modules give their live
    * state, uncreated ones their parked data or a disabled marker.
    */
   private static JsonObject collectState() {
      JsonObject modules = new JsonObject();

      for (ModuleRegistry.Entry entry : ModuleRegistry.getEntries()) {
         Module mod = entry.getExistingModule();
         if (mod == null) {
            JsonObject pending = pendingModules.get(entry.info.getId());
            if (pending != null) {
               // Copied so the saved object is separate from the one kept in the map.
               modules.add(entry.info.getId(), pending.deepCopy());
            } else if (entry.info.isEnabledByDefault()) {
               JsonObject def = new JsonObject();
               def.addProperty("enabled", false);
               modules.add(entry.info.getId(), def);
            }
         } else {
            JsonObject data = new JsonObject();
            data.addProperty("enabled", mod.isEnabled());
            JsonObject settings = new JsonObject();

            for (Setting<?> s : mod.getComponents()) {
               // Sections and buttons hold no data, so they are left out.
               if (!(s instanceof SettingTypes.SectionSetting) && !(s instanceof SettingTypes.ButtonSetting)) {
                  settings.add(s.id, s.toJson());
               }
            }

            data.add("settings", settings);
            // HUD modules also store their placement under the hud key.
            if (mod instanceof HudElement2 hud) {
               data.add("hud", hud.placement.toJson());
            }

            modules.add(entry.info.getId(), data);
         }
      }

      JsonObject profile = new JsonObject();
      profile.add("modules", modules);
      profile.add("hotkeys", ModuleBindings.toJson());
      return profile;
   }

   private static void applyState(JsonObject profile) {
      // A missing profile, or one without a modules object, counts as empty, so every module gets
      // its defaults.
      JsonObject modules = profile != null && profile.has("modules") && profile.get("modules").isJsonObject()
         ? profile.getAsJsonObject("modules")
         : new JsonObject();
      // Hotkeys receive null when the profile has none.
      ModuleBindings.fromJson(profile != null && profile.has("hotkeys") && profile.get("hotkeys").isJsonObject() ? profile.getAsJsonObject("hotkeys") : null);
      // Cleared so parked data from the previous profile does not carry over.
      pendingModules.clear();

      for (ModuleRegistry.Entry entry : ModuleRegistry.getEntries()) {
         JsonObject data = modules.has(entry.info.getId()) && modules.get(entry.info.getId()).isJsonObject()
            ? modules.getAsJsonObject(entry.info.getId())
            : null;
         // Missing data or a missing enabled flag falls back to the module's enabled-by-default
         // flag.
         boolean enabled = data != null ? readBoolean(data, "enabled", entry.info.isEnabledByDefault()) : entry.info.isEnabledByDefault();
         // Disabled modules that were never created keep their data until they are.
         if (!enabled && entry.getExistingModule() == null) {
            if (data != null) {
               pendingModules.put(entry.info.getId(), data);
            }
         } else {
            // Settings are applied before setEnabled, so the module is enabled with the loaded
            // values in place.
            Module mod = entry.getModule();
            applySettings(mod, data);
            mod.setEnabled(enabled);
         }
      }
   }

   private static void applySettings(Module module, JsonObject data) {
      JsonObject settings = data != null && data.has("settings") && data.get("settings").isJsonObject() ? data.getAsJsonObject("settings") : null;

      // Every setting is either loaded or reset, so values from a previous profile never survive a
      // switch; a setting whose fromJson throws is reset too.
      for (Setting<?> s : module.getComponents()) {
         try {
            if (settings != null && settings.has(s.id)) {
               s.fromJson(settings.get(s.id));
            } else {
               s.reset();
            }
         } catch (RuntimeException e) {
            s.reset();
         }
      }

      // Placement is left as it is when no hud object is stored.
      if (module instanceof HudElement2 hud && data != null && data.has("hud") && data.get("hud").isJsonObject()) {
         hud.placement.fromJson(data.getAsJsonObject("hud"));
      }
   }

   private static Path profileFile(String name) {
      return profilesDir.resolve(name + ".json");
   }

   private static String sanitizeName(String name) {
      // Keeps letters, digits, spaces, '_' and '-', so " My/Profile! " becomes "MyProfile"; an
      // empty result becomes "Profile", and longer names are cut to 32 characters.
      String clean = name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9 _-]", "");
      if (clean.isEmpty()) {
         clean = "Profile";
      }

      return clean.length() > 32 ? clean.substring(0, 32) : clean;
   }

   private static String uniqueProfileName(String base) {
      String name = base;

      // Tries base, then "base 2", "base 3" and so on until no file has that name and it differs
      // from the current profile ignoring case; with current "Default", a request for "Default"
      // gives "Default 2" if that file does not exist.
      for (int i = 2; Files.exists(profileFile(name)) || name.toLowerCase(Locale.ROOT).equals(currentProfile.toLowerCase(Locale.ROOT)); name = base + " " + i++) {
      }

      return name;
   }

   /**
    * Returns null for a missing file, a read error, malformed JSON or a top-level value that is
    * not an object, logging each error.
    */
   private static JsonObject readJson(Path file) {
      try {
         if (!Files.exists(file)) {
            return null;
         } else {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
         }
      } catch (IOException | RuntimeException e) {
         System.err.println("[amethyst] cannot read " + file + ": " + e);
         return null;
      }
   }

   private static void writeJson(Path file, JsonObject data) {
      try {
         // Creates the profiles folder on the first write.
         Files.createDirectories(file.getParent());
         SafeFileWriter.writeAtomically(file, gson.toJson(data));
      } catch (IOException e) {
         System.err.println("[amethyst] cannot write " + file + ": " + e);

         try {
            // If the .part-and-move route fails, one direct write is tried before only logging.
            Files.writeString(file, gson.toJson(data), StandardCharsets.UTF_8);
         } catch (IOException e2) {
            System.err.println("[amethyst] cannot write " + file + " directly either: " + e2);
         }
      }
   }

   /**
    * Module id to saved JSON for disabled modules not yet created; filled by applyState and
    * drained by applyPending.
    */
   private static final Map<String, JsonObject> pendingModules = new HashMap<>();
   // One daemon thread, so writes run in order and off the caller's thread.
   private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "Amethyst settings");
      thread.setDaemon(true);
      return thread;
   });
}
