package dev.amethyst.client.modules;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.StringSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5498;

/**
 * Freelook: while the bound key is held and no screen is open, the camera
 * keeps its own yaw and pitch, taken from the player when freelook starts,
 * so the mouse turns the view without turning the character. Optionally
 * switches to third person for the duration and restores the previous
 * perspective afterwards.
 */
public final class Freelook extends Module {
    public static final ModuleInfo INFO = new ModuleInfo("freelook", "Freelook",
            "Hold a key to look around without turning your character.",
            ModuleCategory.VISUALS, true, false);

    /** While set, freelook is wanted even without the key. */
    public static boolean freelookActive;

    /**
     * Set by the constructor. rotateCamera, getYaw and getPitch read it without a null check, so
     * callers should check isFreelooking() first.
     */
    private static Freelook instance;

    private final StringSetting key = addComponent(new StringSetting("key", "Freelook key",
            "key.keyboard.left.alt"));
    private final BooleanSetting thirdPerson = addComponent(new BooleanSetting("third_person",
            "Switch to third person", true));

    private boolean freelooking;
    private float yaw;
    private float pitch;
    private class_5498 previousPerspective;

    public Freelook() {
        super(INFO);
        instance = this;
    }

    @Override
    public void tick() {
        class_310 client = class_310.method_1551();
        // Opening a screen or losing field_1724 ends freelook on the next tick and restores the
        // saved perspective.
        boolean wantFreelook = client.field_1724 != null && ClientHooks.getCurrentScreen() == null
                && (freelookActive || HeldKeys.isHeld(key.stringValue()));
        if (wantFreelook && !freelooking) {
            // Captured once on the first tick, so the camera starts where the character faces.
            yaw = client.field_1724.method_36454();
            pitch = client.field_1724.method_36455();
            if (thirdPerson.booleanValue()) {
                // Saved only when switching to third person; with that option off it stays null
                // and nothing is restored.
                previousPerspective = client.field_1690.method_31044();
                client.field_1690.method_31043(class_5498.field_26665);
            }
            freelooking = true;
        } else if (!wantFreelook && freelooking) {
            freelooking = false;
            if (previousPerspective != null) {
                client.field_1690.method_31043(previousPerspective);
                // Cleared so a later run with third person off cannot restore a stale perspective.
                previousPerspective = null;
            }
        }
    }

    @Override
    protected void onDisable() {
        if (freelooking) {
            freelooking = false;
            if (previousPerspective != null) {
                class_310.method_1551().field_1690.method_31043(previousPerspective);
                previousPerspective = null;
            }
        }
    }

    public static boolean isFreelooking() {
        return instance != null && instance.isActive() && instance.freelooking;
    }

    /** Turns the freelook camera; pitch stays within -90 to 90 degrees. */
    public static void rotateCamera(float deltaYaw, float deltaPitch) {
        instance.yaw += deltaYaw;
        // Yaw accumulates without wrapping; only pitch is clamped.
        instance.pitch = class_3532.method_15363(instance.pitch + deltaPitch, -90.0F, 90.0F);
    }

    public static float getYaw() {
        return instance.yaw;
    }

    public static float getPitch() {
        return instance.pitch;
    }
}
