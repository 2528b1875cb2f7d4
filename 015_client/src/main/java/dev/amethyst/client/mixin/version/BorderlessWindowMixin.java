package dev.amethyst.client.mixin.version;

import net.minecraft.class_1041;
import net.minecraft.class_313;
import net.minecraft.class_319;
import net.minecraft.class_323;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Borderless fullscreen as an alternative to exclusive fullscreen.
 * <p>
 * Runs only under the `amethyst.borderless` system property (default off). Going fullscreen then stretches an undecorated window over
 * its monitor instead; leaving fullscreen restores the window decorations and hands the rest back to vanilla.
 */
@Mixin(class_1041.class)
abstract class BorderlessWindowMixin {
    /**
     * Read once at class load; setting the property later has no effect.
     */
    @Unique private static final boolean AMETHYST_BORDERLESS = Boolean.getBoolean("amethyst.borderless");

    @Shadow @Final private long field_5187;
    @Shadow @Final private class_323 field_5195;
    @Shadow private boolean field_5191;
    @Shadow private int field_5183;
    @Shadow private int field_5198;
    @Shadow private int field_5182;
    @Shadow private int field_5197;
    @Shadow private int field_5175;
    @Shadow private int field_5185;
    @Shadow private int field_5174;
    @Shadow private int field_5184;

    @Unique private boolean amethyst$borderless;

    @Inject(method = "method_4479", at = @At("HEAD"), cancellable = true)
    private void amethyst$borderlessMode(CallbackInfo ci) {
        if (!AMETHYST_BORDERLESS) return;
        // In this branch the stock method is cancelled; in the other, decorations are restored and
        // the stock body still runs.
        if (field_5191) {
            class_313 monitor = field_5195.method_1681((class_1041) (Object) this);
            // With no monitor found, the stock code runs unchanged.
            if (monitor == null) return;

            // Save the windowed geometry when entering borderless from a plain window.
            if (!amethyst$borderless && GLFW.glfwGetWindowMonitor(field_5187) == 0) {
                // Skipped when already borderless, because these fields would then hold the
                // stretched size and the windowed geometry would be lost.
                field_5175 = field_5183;
                field_5185 = field_5198;
                field_5174 = field_5182;
                field_5184 = field_5197;
            }

            class_319 mode = monitor.method_1617();
            field_5183 = monitor.method_1616();
            // The window overhangs the top edge by 2 and grows by 2 each way. Example: a 1920x1080
            // mode on a monitor at (0,0) gives a 1922x1082 window at (0,-2).
            field_5198 = monitor.method_1618() - 2;
            field_5182 = mode.method_1668() + 2;
            field_5197 = mode.method_1669() + 2;
            GLFW.glfwSetWindowAttrib(field_5187, GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
            // Monitor 0 keeps the window in windowed mode, and -1 is GLFW_DONT_CARE for the
            // refresh rate.
            GLFW.glfwSetWindowMonitor(field_5187, 0, field_5183, field_5198, field_5182, field_5197, -1);
            amethyst$borderless = true;
            // Cancelled so the stock method body does not run after the window is placed.
            ci.cancel();
        } else if (amethyst$borderless) {
            // Only the decorations are restored here; the stock method still runs afterwards for
            // the rest.
            GLFW.glfwSetWindowAttrib(field_5187, GLFW.GLFW_DECORATED, GLFW.GLFW_TRUE);
            amethyst$borderless = false;
        }
    }
}
