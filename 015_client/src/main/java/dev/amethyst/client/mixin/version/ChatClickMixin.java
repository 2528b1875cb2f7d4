/*
 * Runs at the head of class_408.method_75825 with the clicked style; when
 * ScreenshotHelper.handleClick accepts its click event, the method returns true at once and the
 * stock handling is skipped.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.feature.ScreenshotHelper;

import net.minecraft.class_2558;
import net.minecraft.class_2583;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Offers chat click events to {@link ScreenshotHelper}; a click it handles is reported as consumed.
 */
@Mixin(class_408.class)
abstract class ChatClickMixin {
    @Inject(method = "method_75825", at = @At("HEAD"), cancellable = true)
    private void amethyst$click(class_2583 style, boolean clearOld, CallbackInfoReturnable<Boolean> cir) {
        // A null style or a style without a click event falls through to the stock handling, so
        // handleClick never receives null.
        if (style == null) return;
        class_2558 click = style.method_10970();
        if (click == null) return;
        if (ScreenshotHelper.handleClick(click)) cir.setReturnValue(true);
    }
}
