package dev.amethyst.client.visual;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.KeySetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.input.KeyState;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.util.ClientUtils;
import net.minecraft.class_310;

/** Hold a key to zoom in by dividing the field of view. */
public final class Zoom extends Module {

    public static final ModuleInfo MODULE = new ModuleInfo("zoom", "Zoom",
            "Hold a key to zoom in. Scroll while zoomed to change the amount.", ModuleCategory.VIEW,
            false, true);
    /**
     * The most recently constructed Zoom. The static hooks read their settings and state from it.
     */
    private static Zoom instance;

    private final KeySetting zoomKey = addSetting(new KeySetting("key", "Zoom key", "key.keyboard.c"));
    private final NumberSetting zoomAmount = addSetting(new NumberSetting("amount", "Zoom", 4, 1.5, 12, 0.5, "x"));
    private final BooleanSetting scrollToAdjust = addSetting(new BooleanSetting("scroll", "Scroll to adjust", true));
    private final BooleanSetting smoothTransition = addSetting(new BooleanSetting("smooth", "Smooth transition", true));
    private final BooleanSetting cinematicCamera =
            addSetting(new BooleanSetting("cinematic", "Smooth camera while zoomed", false));

    private double currentZoom = 1;
    /**
     * -1 means no target yet. Each new zoom press resets it to the configured amount, dropping
     * earlier scroll changes.
     */
    private double targetZoom = -1;
    /**
     * 0 means there is no previous frame, so the first step uses a zero time delta.
     */
    private long lastNanos;
    private boolean previousCinematic;
    private boolean wasZooming;

    /**
     * When set from outside, zoom is active regardless of the zoom key.
     */
    public static boolean zooming;

    public Zoom() {
        super(MODULE);
        instance = this;
    }

    /** Whether zoom should currently be active. */
    private boolean isZoomKeyHeld() {
        // Zoom forced on from outside
        if (zooming) {
            return true;
        }
        // Otherwise read the zoom key directly
        return ClientUtils.getOpenScreen() == null && KeyState.isDown(zoomKey.getKey());
    }

    /** Scales the field of view */
    public static float adjustFov(float fov) {
        if (instance == null || !instance.isEnabled()) {
            return fov;
        }
        // Worked: a fov of 70 at zoom 4 becomes 17.5.
        return (float) (fov / instance.smoothZoom());
    }

    /**
     * Advances and returns the current zoom factor, easing towards the target with a
     * frame-rate independent exponential step.
     */
    private double smoothZoom() {
        // This local shadows the static zooming field.
        boolean zooming = isZoomKeyHeld();

        // Zoom started or stopped
        if (zooming != wasZooming) {
            wasZooming = zooming;
            // The cinematic camera value is saved at zoom start and put back at zoom end, but only
            // when the setting is on.
            boolean cinematic = class_310.method_1551().field_1690.field_1914;
            if (zooming) {
                targetZoom = zoomAmount.getDouble();
                previousCinematic = cinematic;
                if (cinematicCamera.isOn()) {
                    class_310.method_1551().field_1690.field_1914 = true;
                }
            } else if (cinematicCamera.isOn()) {
                class_310.method_1551().field_1690.field_1914 = previousCinematic;
            }
        }

        double target = zooming ? (targetZoom > 0 ? targetZoom : zoomAmount.getDouble()) : 1.0;

        long now = System.nanoTime();
        // Capped at 0.1 s so a stalled frame cannot make the zoom jump.
        double deltaSeconds = lastNanos == 0 ? 0 : Math.min(0.1, (now - lastNanos) / 1_000_000_000.0);
        lastNanos = now;

        if (smoothTransition.isOn()) {
            // Worked: at 60 fps (delta about 0.0167 s), 1 - exp(-0.233) closes about 21% of the
            // gap per frame. At the 0.1 s cap it closes about 75%.
            currentZoom += (target - currentZoom) * (1 - Math.exp(-deltaSeconds * 14));
            // Snaps to the target within 0.002 so easing ends exactly on it.
            if (Math.abs(currentZoom - target) < 0.002) {
                currentZoom = target;
            }
        } else {
            currentZoom = target;
        }
        return currentZoom;
    }

    /** Adjusts the held zoom amount with the scroll wheel */
    public static boolean onScroll(double delta) {
        // Scrolling only adjusts zoom while the last frame saw zoom held. Otherwise the scroll is
        // not consumed.
        if (instance == null || !instance.isEnabled() || !instance.wasZooming) {
            return false;
        }
        if (instance.scrollToAdjust.isOn() && delta != 0) {
            double factor = delta > 0 ? 1.15 : 1 / 1.15;
            // Each notch scales by 15%, so 4 becomes 4.6. The result is clamped to 1.5..30, which
            // goes past the setting's maximum of 12.
            instance.targetZoom = Math.max(1.5, Math.min(30, instance.targetZoom * factor));
            return true;
        }
        return false;
    }

    /** Whether the module with the given info is active. */
    public static boolean isModuleEnabled(ModuleInfo info) {
        ModuleManager.ModuleEntry entry = ModuleManager.getEntry(info.getId());
        return entry != null && entry.isActive();
    }
}
