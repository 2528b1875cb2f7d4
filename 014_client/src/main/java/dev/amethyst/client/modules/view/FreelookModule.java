/*
 * Lets the view turn apart from the player while the freelook key is held or keyHeld is set.
 * onTick detects when that state starts and ends. At the start it copies the player's angles into
 * yaw and pitch and can switch perspective; at the end it restores the perspective. rotate feeds
 * look input into those copies, and callers read them through getYaw and getPitch while
 * isFreelooking is true. The static accessors all go through the instance stored by the
 * constructor.
 */
package dev.amethyst.client.modules.view;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.KeybindSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.util.ClientHelper;
import dev.amethyst.client.cosmetics.FeatureGate;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5498;

public final class FreelookModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("freelook", "Freelook", "Hold a key to look around without turning your character.", Category.VIEW, true, false);

    /** Set from outside; while true, freelook is active as if the key were held. */
    public static boolean keyHeld;

    private static FreelookModule instance;

    private final KeybindSetting freelookKey = addSetting(new KeybindSetting("key", "Freelook key", "key.keyboard.left.alt"));
    private final BooleanSetting thirdPersonSwitch = addSetting(new BooleanSetting("third_person", "Switch to third person", true));

    private boolean freelooking;
    private float yaw;
    private float pitch;
    private class_5498 savedPerspective;

    public FreelookModule() {
        super(INFO);
        instance = this;
    }

    @Override
    public void onTick() {
        class_310 client = class_310.method_1551();
        // An open screen or a missing player ends freelook, the same as releasing the key.
        boolean active = client.field_1724 != null && ClientHelper.getScreen() == null && (keyHeld || FeatureGate.isKeyDown(this.freelookKey.getValue()));

        if (active && !this.freelooking) {
            this.yaw = client.field_1724.method_36454();
            this.pitch = client.field_1724.method_36455();

            if (this.thirdPersonSwitch.getValue()) {
                // Saved only when the switch is on. Otherwise savedPerspective stays null and the
                // restore is skipped.
                this.savedPerspective = client.field_1690.method_31044();
                client.field_1690.method_31043(class_5498.field_26665);
            }

            this.freelooking = true;
        } else if (!active && this.freelooking) {
            this.freelooking = false;

            if (this.savedPerspective != null) {
                client.field_1690.method_31043(this.savedPerspective);
                this.savedPerspective = null;
            }
        }
    }

    @Override
    protected void onDisable() {
        // Mirrors the release branch of onTick, so disabling mid-freelook puts the saved
        // perspective back.
        if (this.freelooking) {
            this.freelooking = false;

            if (this.savedPerspective != null) {
                class_310.method_1551().field_1690.method_31043(this.savedPerspective);
                this.savedPerspective = null;
            }
        }
    }

    public static boolean isFreelooking() {
        return instance != null && instance.isEnabled() && instance.freelooking;
    }

    /** Feeds the look input into the freelook angles instead of the player. */
    public static void rotate(float yawDelta, float pitchDelta) {
        instance.yaw += yawDelta;
        // Yaw adds up without wrapping, while pitch is passed with bounds of -90 and 90.
        instance.pitch = class_3532.method_15363(instance.pitch + pitchDelta, -90.0F, 90.0F);
    }

    public static float getYaw() {
        return instance.yaw;
    }

    public static float getPitch() {
        return instance.pitch;
    }
}
