/*
 * Lowers the game's video options for more frame rate while the feature is on, and puts the
 * player's own values back when it is turned off. onEnable saves a snapshot of the current options
 * into a hidden persisted setting, but only when none is saved yet, and then applies the selected
 * level's checkboxes. onTick rebuilds a key from the level and its ticked options and, when that
 * key changes, restores the snapshot before applying again. onDisable restores the snapshot and
 * clears it. Other code can query the current state through isOptionActive, capDistance and
 * particleLimit, and checkBoostProperty lets a system property switch the mode once per process.
 */
package dev.amethyst.client.chat2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

import org.slf4j.LoggerFactory;

import dev.amethyst.client.ui.ChatOverlay;
import dev.amethyst.client.config.ClientState;
import dev.amethyst.client.config.settings.BooleanSetting;
import dev.amethyst.client.config.settings.ButtonSetting;
import dev.amethyst.client.config.settings.CategoryOption;
import dev.amethyst.client.config.settings.ChoiceSetting;
import dev.amethyst.client.config.settings.TextSetting;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.Feature;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.feature.FeatureRegistry;

public final class FpsMode extends Feature {
    public static final FeatureInfo info = new FeatureInfo("fps_mode", "FPS Mode",
            "One switch for more FPS: lighter clouds, particles, shadows and far details. Off puts your own settings back.",
            Category.PERFORMANCE, false, false);

    /**
     * The index of each level is its column everywhere: the value at row[2 + index] in optionRows,
     * the cap in renderDistanceCaps and the slot in levelNameSettings. Index 0 (Light) is the only
     * level isReduced treats as not reduced.
     */
    private static final String[] levelNames = {"Light", "Strong", "Maximum"};

    // option key, nice name, then the value for Light, Strong, Maximum.
    private static final Object[][] optionRows = {
            {"clouds",   "Lighter clouds",      true,  true,  true},
            {"particles","Fewer particles",     true,  true,  true},
            {"shadows",  "No mob shadows",      true,  true,  true},
            {"blend",    "Less biome blending", true,  true,  true},
            {"blur",     "No menu blur",        true,  true,  true},
            {"distance", "Mobs drawn closer",   true,  true,  true},
            {"weather",  "Smaller rain area",   true,  true,  true},
            {"graphics", "Simpler graphics",    true,  true,  true},
            {"far",      "Fewer far details",   true,  true,  true},
            {"render",   "Render distance cap", false, false, true},
            {"mipmaps",  "No mipmaps",          false, false, true},
            {"framecap", "No frame cap or VSync", false, false, true},
            {"cosmetics","Hide far capes",      false, false, true},
            {"menufx",   "Menu effects off",    false, true,  true},
            {"nameanim", "Name animation off",  false, true,  true},
    };

    // Render distance cap per level (Light, Strong, Maximum).
    private static final int[] renderDistanceCaps = {16, 12, 8};

    /**
     * Stores the original level name even after a rename; displayMapper only changes what is
     * shown.
     */
    private final ChoiceSetting level = addSetting(new ChoiceSetting("strength", "Level", "Light", levelNames));

    /**
     * Maps "level_option" keys such as "strong_particles" to their checkbox: 3 levels times 15
     * rows, so 45 entries.
     */
    private final Map<String, BooleanSetting> settingsByKey = new LinkedHashMap<>();
    private final TextSetting[] levelNameSettings = new TextSetting[levelNames.length];
    /**
     * Empty text means no snapshot is held. Being a persisted setting, a snapshot survives a
     * restart, so the player's own values can still be restored later.
     */
    private final TextSetting savedSettings = (TextSetting) addSetting(new TextSetting("saved", "Saved settings", "", 600))
            .visibleWhen(() -> false);
    /**
     * Holds the settings key from buildSettingsKey, not option values. Empty means nothing has
     * been applied since enabling, disabling or loading. It is not persisted.
     */
    private String appliedSnapshot = "";

    /**
     * Marks that checkBoostProperty turned the mode on, so a later false property only undoes that
     * case and never a manual switch-on.
     */
    private final BooleanSetting boosted = (BooleanSetting) addSetting(new BooleanSetting("boosted",
            "Turned on by the FPS button", false)).visibleWhen(() -> false);
    /**
     * Static, so the property is read at most once per process, however many instances exist.
     */
    private static boolean boostChecked;

    public FpsMode() {
        super(info);
        // The mapper is set before the loop fills levelNameSettings, which is why resolveLevelName
        // checks for null slots.
        level.displayMapper = this::resolveLevelName;
        for (int index = 0; index < levelNames.length; index++) {
            final String levelName = levelNames[index];
            final int column = index;
            // The lowercased name ("light", "strong", "maximum") prefixes every per-level setting
            // key.
            String key = levelName.toLowerCase(Locale.ROOT);
            addSetting(new CategoryOption(levelName)).visibleWhen(() -> level.isSelected(levelName));
            levelNameSettings[index] = (TextSetting) addSetting(new TextSetting("name_" + key, "Name", levelName, 16))
                    .visibleWhen(() -> level.isSelected(levelName));
            for (Object[] row : optionRows) {
                String optionKey = key + "_" + row[0];
                // The default comes from the level's column; for example, Strong (column 1) reads
                // row[3], so "menufx" starts ticked but "render" does not.
                settingsByKey.put(optionKey, (BooleanSetting) addSetting(new BooleanSetting(optionKey, (String) row[1],
                        (Boolean) row[2 + column])).visibleWhen(() -> level.isSelected(levelName)));
            }
            // The lambda captures column, so each button resets only its own level.
            addSetting(new ButtonSetting("reset_" + key, "Put this level back as it was", "Reset",
                    () -> applyLevel(column))).visibleWhen(() -> level.isSelected(levelName));
        }
    }

    /// What the selection shows on screen: a renamed level shows its
    /// own name. The stored value stays the original so hidden panels and
    /// buttons keep matching.
    private String resolveLevelName(String stored) {
        for (int index = 0; index < levelNames.length; index++) {
            if (levelNames[index].equals(stored)) {
                // A blank or whitespace-only custom name falls back to the stored name.
                String custom = levelNameSettings[index] == null ? "" : levelNameSettings[index].getText().trim();
                return custom.isEmpty() ? stored : custom;
            }
        }
        return stored;
    }

    // Puts a level's own name and values back (its Reset button).
    private void applyLevel(int column) {
        String key = levelNames[column].toLowerCase(Locale.ROOT);
        // The name is reset together with the checkboxes, so Reset also undoes a rename.
        levelNameSettings[column].setValue(levelNames[column]);
        for (Object[] row : optionRows) {
            settingsByKey.get(key + "_" + row[0]).setValue((Boolean) row[2 + column]);
        }
        ClientState.save();
    }

    /// Reads the `amethyst.fpsBoost` system property once. True turns the
    /// mode on at Maximum unless it is already on; false turns it off only
    /// when it was turned on that way. Nothing happens when it is missing.
    public static void checkBoostProperty() {
        // The flag is set before the property is read, so even a missing property counts as
        // checked.
        if (boostChecked) return;
        boostChecked = true;
        String property = System.getProperty("amethyst.fpsBoost");
        // With no property the registry is never consulted and nothing changes.
        var found = property == null ? null : FeatureRegistry.get(info.getId());
        if (found == null || !(found.getFeature() instanceof FpsMode boost)) return;
        // parseBoolean is true only for "true" in any case; any other text, such as "yes", takes
        // the turn-off branch.
        if (Boolean.parseBoolean(property)) {
            if (!boost.isEnabled()) {
                // The level and the flag are set before setEnabled so that onEnable applies
                // Maximum rather than the old level.
                boost.level.setValue("Maximum");
                boost.boosted.setValue(true);
                boost.setEnabled(true);
                ClientState.save();
            }
        } else if (boost.boosted.getValue()) {
            // Only undo a boost that was turned on this way.
            boost.boosted.setValue(false);
            boost.setEnabled(false);
            ClientState.save();
        }
    }

    /// The FPS feature only when it is on, otherwise null.
    private static FpsMode activeInstance() {
        var found = FeatureRegistry.get(info.getId());
        // Null both when the feature is missing and when it is off, so the static queries below
        // fall back to their "no change" results.
        return found != null && found.getLoaded() instanceof FpsMode boost && boost.isEnabled() ? boost : null;
    }

    private int selectedLevelIndex() {
        for (int index = 0; index < levelNames.length; index++) {
            if (level.isSelected(levelNames[index])) return index;
        }
        // A stored value that matches no level name acts as Light.
        return 0;
    }

    private boolean isOptionEnabled(String key) {
        String levelKey = levelNames[selectedLevelIndex()].toLowerCase(Locale.ROOT);
        // An unknown option key finds no checkbox and reads as off.
        BooleanSetting setting = settingsByKey.get(levelKey + "_" + key);
        return setting != null && setting.getValue();
    }

    private boolean isReduced() {
        // Strong and Maximum both count as reduced; the caps below pick their lower values for
        // them.
        return selectedLevelIndex() > 0;
    }

    /// Whether this option is on for the current level while FPS Mode is on.
    public static boolean isOptionActive(String key) {
        FpsMode boost = activeInstance();
        return boost != null && boost.isOptionEnabled(key);
    }

    /// Distance cap for one kind of renderer. Without "far" details the
    /// given distance is kept; otherwise we take the smaller of the two,
    /// and a distance of 0 or less takes the cap.
    public static double capDistance(String kind, double vanilla) {
        // Example: for "items" at Light the cap is 32, so 64 becomes 32 and 0 becomes 32. At
        // Strong, 20 becomes 16. An unknown kind uses the given value as its own cap and so
        // returns it unchanged.
        FpsMode boost = activeInstance();
        if (boost == null || !boost.isOptionEnabled("far")) return vanilla;
        double cap = switch (kind) {
            case "items" -> boost.isReduced() ? 16.0 : 32.0;
            case "holograms" -> boost.isReduced() ? 16.0 : 24.0;
            case "armor" -> boost.isReduced() ? 8.0 : 12.0;
            default -> vanilla;
        };
        return vanilla <= 0 ? cap : Math.min(vanilla, cap);
    }

    /// Particle limit, or 0 when the cap is off.
    public static int particleLimit() {
        FpsMode boost = activeInstance();
        if (boost == null || !boost.isOptionEnabled("particles")) return 0;
        // Light allows 200 particles and the reduced levels allow 100.
        return boost.isReduced() ? 100 : 200;
    }

    @Override
    protected void onEnable() {
        Options options = Minecraft.getInstance().options;
        // Only an empty slot is filled, so the values FPS Mode wrote are never saved over the
        // player's own ones.
        if (savedSettings.getText().isEmpty()) {
            savedSettings.setValue(buildSnapshot(options));
            ClientState.save();
        }
        applyOptions(options);
        // The key lists "mipmaps" when that option was applied. A mipmap change needs a texture
        // reload to show.
        if (appliedSnapshot.contains("mipmaps")) Minecraft.getInstance().delayTextureReload();
    }

    @Override
    protected void onDisable() {
        Options options = Minecraft.getInstance().options;
        // This is read before appliedSnapshot is cleared below; afterwards the check could not
        // tell whether mipmaps were changed.
        boolean resetMipmaps = !appliedSnapshot.isEmpty() && appliedSnapshot.contains("mipmaps");
        // An empty snapshot parses to no keys, so nothing is restored.
        restoreSnapshot(options, savedSettings.getText());
        savedSettings.setValue("");
        appliedSnapshot = "";
        boosted.setValue(false);
        ClientState.save();
        // Writes the restored values to the game's own options file.
        options.save();
        if (resetMipmaps) Minecraft.getInstance().delayTextureReload();
    }

    private String buildSettingsKey() {
        // Example: Strong with only clouds and particles ticked gives "Strong,clouds,particles".
        // The level name is included, so switching between levels with the same ticks still counts
        // as a change.
        StringBuilder key = new StringBuilder(level.getSelected());
        for (Object[] row : optionRows) {
            if (isOptionEnabled((String) row[0])) {
                key.append(',').append(row[0]);
            }
        }
        return key.toString();
    }

    /// Reapplies the options when the level or one of its checkboxes changed.
    @Override
    public void onTick() {
        // Right after onEnable the keys already match, so nothing is applied twice.
        if (!buildSettingsKey().equals(appliedSnapshot)) {
            Options options = Minecraft.getInstance().options;
            // Remembers whether mipmaps were forced before this change, so a reload happens only
            // when that state flips.
            boolean safeFilter = appliedSnapshot.contains("mipmaps");
            // Put back what the previous selection wrote before writing the new one,
            // so switches never compound.
            if (!appliedSnapshot.isEmpty()) {
                // For example, blend at Light is min(1, current). Without the restore, a switch
                // from Strong would read the 0 that Strong wrote and keep it.
                restoreSnapshot(options, savedSettings.getText());
            }
            applyOptions(options);
            if (safeFilter != appliedSnapshot.contains("mipmaps")) {
                Minecraft.getInstance().delayTextureReload();
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void applyOptions(Options options) {
        boolean reduced = isReduced();
        // Values are set by enum constant name; a name the enum lacks leaves the option unchanged.
        if (isOptionEnabled("clouds")) setEnumOption(options.cloudStatus(), reduced ? "OFF" : "FAST");
        if (isOptionEnabled("particles")) setEnumOption(options.particles(), reduced ? "MINIMAL" : "DECREASED");
        if (isOptionEnabled("shadows")) options.entityShadows().set(false);
        // Example: a player blend radius of 5 becomes 1 at Light and 0 at Strong or Maximum.
        if (isOptionEnabled("blend")) options.biomeBlendRadius().set(reduced ? 0 : Math.min(1, options.biomeBlendRadius().get()));
        if (isOptionEnabled("blur")) options.menuBackgroundBlurriness().set(0);
        // Example: a scaling of 1.0 becomes 0.8 at Light and 0.6 when reduced; a lower value of
        // the player's own is kept.
        if (isOptionEnabled("distance")) options.entityDistanceScaling().set(Math.min(options.entityDistanceScaling().get(), reduced ? 0.6 : 0.8));
        // The cap follows the level column: 16, 12 or 8 chunks. Only Maximum ticks "render" by
        // default.
        if (isOptionEnabled("render")) options.renderDistance().set(Math.min(options.renderDistance().get(), renderDistanceCaps[selectedLevelIndex()]));
        if (isOptionEnabled("mipmaps")) options.mipmapLevels().set(0);
        // "cosmetics", "menufx" and "nameanim" write no game option here; other code can read them
        // through isOptionActive.
        if (isOptionEnabled("framecap")) { options.framerateLimit().set(260); options.enableVsync().set(false); }

        // The extra options are looked up by name; keys other than the four below are left alone.
        Map<?, ?> extras = ChatOverlay.extraOptions(options);
        for (Map.Entry<?, ?> found : extras.entrySet()) {
            OptionInstance instance = (OptionInstance) found.getValue();
            switch ((String) found.getKey()) {
                // Reduced levels force FAST. Light only turns FABULOUS into FANCY and keeps any
                // other value.
                case "graphics" -> { if (isOptionEnabled("graphics")) setEnumOption(instance, reduced ? "FAST" : (((Enum<?>) instance.get()).name().equals("FABULOUS") ? "FANCY" : ((Enum<?>) instance.get()).name())); }
                case "transparency" -> { if (isOptionEnabled("graphics")) instance.set(false); }
                // Reduced levels turn leaves off. Light writes back the current value, so it
                // changes nothing.
                case "leaves" -> { if (isOptionEnabled("graphics")) instance.set(!reduced && (Boolean) instance.get()); }
                // Caps the weather radius at 5 for Light and 3 when reduced, and never raises it.
                case "weather" -> { if (isOptionEnabled("weather")) instance.set(Math.min((Integer) instance.get(), reduced ? 3 : 5)); }
                default -> {}
            }
        }
        // Recording the key here keeps onTick from reapplying the same selection.
        appliedSnapshot = buildSettingsKey();
        options.save();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setEnumOption(OptionInstance instance, String name) {
        // Options that do not hold an enum are skipped silently.
        if (!(instance.get() instanceof Enum current)) return;
        try {
            instance.set(Enum.valueOf(current.getDeclaringClass(), name));
        } catch (IllegalArgumentException ignored) {
        }
    }

    // Snapshot of the options FPS Mode changes, as ';' separated "key=value"
    // pairs, followed by the extra options under an "x." prefix.
    public static String getSnapshot() {
        return buildSnapshot(Minecraft.getInstance().options);
    }

    private static String buildSnapshot(Options options) {
        // The keys "mip" and "fps" differ from the option row names; restoreSnapshot reads these
        // same keys.
        return "clouds=" + options.cloudStatus().get().name()
                + ";particles=" + options.particles().get().name()
                + ";shadows=" + options.entityShadows().get()
                + ";blend=" + options.biomeBlendRadius().get()
                + ";blur=" + options.menuBackgroundBlurriness().get()
                + ";distance=" + options.entityDistanceScaling().get()
                + ";render=" + options.renderDistance().get()
                + ";mip=" + options.mipmapLevels().get()
                + ";fps=" + options.framerateLimit().get()
                + ";vsync=" + options.enableVsync().get()
                + extraOptionsSuffix(options);
    }

    private static String extraOptionsSuffix(Options options) {
        StringBuilder extra = new StringBuilder();
        for (Map.Entry<?, ?> entry : ChatOverlay.extraOptions(options).entrySet()) {
            Object value = ((OptionInstance<?>) entry.getValue()).get();
            // Enums are written by constant name so restoreSnapshot can map them back with
            // setEnumOption.
            extra.append(";x.").append((String) entry.getKey()).append('=')
                    .append(value instanceof Enum<?> enumValue ? enumValue.name() : value);
        }
        return extra.toString();
    }

    // Puts back the options a snapshot mentions and leaves the rest alone.
    // A value that does not parse stops the restore there; what came before
    // it stays applied.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void restoreSnapshot(Options options, String snapshot) {
        Map<String, String> values = new HashMap<>();
        // Parts without '=' or starting with it, such as the empty part of an empty snapshot, are
        // skipped. A repeated key keeps its last value.
        for (String part : snapshot.split(";")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                values.put(part.substring(0, equals), part.substring(equals + 1));
            }
        }
        try {
            if (values.containsKey("clouds")) setEnumOption(options.cloudStatus(), values.get("clouds"));
            if (values.containsKey("particles")) setEnumOption(options.particles(), values.get("particles"));
            if (values.containsKey("shadows")) options.entityShadows().set(Boolean.parseBoolean(values.get("shadows")));
            if (values.containsKey("blend")) options.biomeBlendRadius().set(Integer.parseInt(values.get("blend")));
            if (values.containsKey("blur")) options.menuBackgroundBlurriness().set(Integer.parseInt(values.get("blur")));
            if (values.containsKey("distance")) options.entityDistanceScaling().set(Double.parseDouble(values.get("distance")));
            if (values.containsKey("render")) options.renderDistance().set(Integer.parseInt(values.get("render")));
            if (values.containsKey("mip")) options.mipmapLevels().set(Integer.parseInt(values.get("mip")));
            if (values.containsKey("fps")) options.framerateLimit().set(Integer.parseInt(values.get("fps")));
            if (values.containsKey("vsync")) options.enableVsync().set(Boolean.parseBoolean(values.get("vsync")));
            // Only extras present both now and in the snapshot are restored.
            for (Map.Entry<?, ?> entry : ChatOverlay.extraOptions(options).entrySet()) {
                String stored = values.get("x." + entry.getKey());
                if (stored == null) continue;
                OptionInstance instance = (OptionInstance) entry.getValue();
                Object current = instance.get();
                // The type of the current value decides how the stored text is parsed.
                if (current instanceof Enum<?>) setEnumOption(instance, stored);
                else if (current instanceof Integer) instance.set(Integer.parseInt(stored));
                else if (current instanceof Boolean) instance.set(Boolean.parseBoolean(stored));
                // Double, String and the rest are left as they are.
            }
        } catch (RuntimeException exception) {
            // The exception is only logged, so disabling still goes on to clear the snapshot.
            LoggerFactory.getLogger("Amethyst").warn("FPS Mode: some settings were not put back: {}", exception.toString());
        }
    }
}
