/*
 * Lets the camera look around while the player's stored yaw and pitch stay put. On the tick
 * freelook starts, from the static freelookEngaged flag or the configured key, onTick copies
 * field_1724's yaw and pitch and, if the toggle is on, saves and replaces the perspective. On the
 * tick it stops, or in onDisable, the saved perspective is put back. Other code feeds rotation
 * into addRotation and reads the angles through the static accessors, which all use the last
 * constructed instance.
 */
package dev.amethyst.client.visual;

import dev.amethyst.client.config.Settings;
import dev.amethyst.client.gui.ClickRecorder;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.util.ScreenManager;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5498;

public final class Freelook extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("freelook", "Freelook", "Hold a key to look around without turning your character.", Category.VIEW, true, false);

    /** While set, freelook is on as if the key were held. */
    public static boolean freelookEngaged;

    private static Freelook instance;

    private final Settings.StringSetting keySetting = registerSetting(new Settings.StringSetting("key", "Freelook key", "key.keyboard.left.alt"));
    private final Settings.BooleanSetting thirdPersonToggle = registerSetting(new Settings.BooleanSetting("third_person", "Switch to third person", true));

    private boolean freelookActive;
    private float savedYaw, savedPitch;
    private class_5498 savedPerspective;

    public Freelook() {
        super(INFO);
        instance = this;
    }

    /** Starts freelook while the key is held with a player and no open screen, and ends it otherwise. */
    @Override
    public void onTick() {
        class_310 client = class_310.method_1551();
        // It needs field_1724 present and no open screen, so opening a screen ends freelook even
        // while the key is still held.
        boolean shouldFreelook = client.field_1724 != null && ScreenManager.getOpenScreen() == null && (freelookEngaged || ClickRecorder.isKeyDown(keySetting.getValue()));
        if (shouldFreelook && !freelookActive) {
            savedYaw = client.field_1724.method_36454();
            savedPitch = client.field_1724.method_36455();

            if (thirdPersonToggle.getValue()) {
                savedPerspective = client.field_1690.method_31044();
                client.field_1690.method_31043(class_5498.field_26665);
            }
            freelookActive = true;
        } else if (!shouldFreelook && freelookActive) {
            freelookActive = false;
            // The perspective is put back only if one was saved at the start, so changing the
            // toggle mid-freelook neither skips a restore nor restores a view that was never
            // replaced.
            if (savedPerspective != null) {
                client.field_1690.method_31043(savedPerspective);
                savedPerspective = null;
            }
        }
    }

    @Override
    protected void onDisable() {
        // This mirrors the ending branch of onTick, so disabling the module mid-freelook still
        // restores the perspective.
        if (freelookActive) {
            freelookActive = false;
            if (savedPerspective != null) {
                class_310.method_1551().field_1690.method_31043(savedPerspective);
                savedPerspective = null;
            }
        }
    }

    public static boolean isFreelooking() {
        return instance != null && instance.isActive() && instance.freelookActive;
    }

    public static void addRotation(float deltaYaw, float deltaPitch) {
        // Yaw builds up without bounds, while the summed pitch goes through method_15363 with -90
        // and 90.
        instance.savedYaw += deltaYaw;
        instance.savedPitch = class_3532.method_15363(instance.savedPitch + deltaPitch, -90, 90);
    }

    public static float getYaw() {
        return instance.savedYaw;
    }

    public static float getPitch() {
        return instance.savedPitch;
    }
}
