package dev.amethyst.client.overlay;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.KeybindSetting;
import dev.amethyst.client.background.ClickHistory;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.util.ChatMessenger;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Lets you look where you are not turning. As long as you hold a key, the
 * camera has its own yaw and pitch, given by {@link #getYaw} and
 * {@link #getPitch}, and your character keeps whatever facing you gave it.
 */
public final class FreelookModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("freelook", "Freelook",
        "Hold a key to look around without turning your character.",
        ModuleCategory.VIEW, true, false);

    /**
     * Turns freelook on as though the key were held.
     */
    public static boolean forceActive;

    /**
     * This is set by the constructor, so the last one built is the one the static methods use.
     * rotate, getYaw and getPitch do not check it for null, so call them only once isActive is
     * true.
     */
    private static FreelookModule instance;

    private final KeybindSetting keyBind = register(new KeybindSetting(
        "key", "Freelook key", "key.keyboard.left.alt"));

    private final BooleanSetting switchToThirdPerson = register(new BooleanSetting(
        "third_person", "Switch to third person", true));

    private boolean active;
    private float savedYaw;
    private float savedPitch;
    private CameraType previousCameraType;

    public FreelookModule() {
        super(INFO);
        instance = this;
    }

    @Override
    public void onUpdate() {
        Minecraft mc = Minecraft.getInstance();
        // Not while a screen is open.
        boolean wished = mc.player != null
            && ChatMessenger.getScreen() == null
            && (forceActive || ClickHistory.isKeyDown(keyBind.get()));

        if (wished && !active) {
            // The freelook camera starts from the character's facing, so it does not jump on the
            // first frame.
            savedYaw = mc.player.getYRot();
            savedPitch = mc.player.getXRot();

            if (switchToThirdPerson.get()) {
                // The previous view is only remembered when the view is switched. With the setting
                // off it stays null and nothing is restored.
                previousCameraType = mc.options.getCameraType();
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            active = true;

        } else if (!wished && active) {
            active = false;
            if (previousCameraType != null) {
                mc.options.setCameraType(previousCameraType);
                previousCameraType = null;
            }
        }
    }

    @Override
    protected void onDisable() {
        // Puts the camera back if freelook was active.
        if (active) {
            active = false;
            if (previousCameraType != null) {
                Minecraft.getInstance().options.setCameraType(previousCameraType);
                previousCameraType = null;
            }
        }
    }

    public static boolean isActive() {
        // forceActive alone is not enough: the module must be on and onUpdate must already have
        // started freelook.
        return instance != null && instance.isToggled() && instance.active;
    }

    /**
     * Turns the freelook camera instead of the character, keeping the pitch
     * between -90 and 90 degrees.
     */
    public static void rotate(float yaw, float pitch) {
        // Yaw grows without wrapping; only the pitch is clamped.
        instance.savedYaw += yaw;
        instance.savedPitch = Mth.clamp(instance.savedPitch + pitch, -90f, 90f);
    }

    public static float getYaw() {
        return instance.savedYaw;
    }

    public static float getPitch() {
        return instance.savedPitch;
    }
}
