/*
 * Runs after class_909.method_62461 fills the render state and overwrites fields of that state
 * only, so the entity keeps its items and only what is drawn changes. Each of the four armor
 * fields is tested on its own with its equipment slot and current stack, so one piece can be
 * hidden while others stay.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.feature.PerformanceModule;
import dev.amethyst.client.modules.OverlayTweaks;

import net.minecraft.class_10034;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_909;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides armor on entity models <b>before they are drawn</b>, by emptying the
 * armor slots of the extracted entity render state.
 */
@Mixin(class_909.class)
abstract class ArmorHideMixin {

    @Inject(method = "method_62461",
        at = @At("TAIL"))
    private static void amethyst$hide(CallbackInfo ci, @Local(argsOnly = true) class_1309 entity, @Local(argsOnly = true) class_10034 state) {
        // The stack already copied into the state is passed in, so shouldHideArmor decides from
        // what would be drawn.
        if (OverlayTweaks.shouldHideArmor(entity, class_1304.field_6169, state.field_55309)) {
            state.field_55309 = class_1799.field_8037;
        }
        if (OverlayTweaks.shouldHideArmor(entity, class_1304.field_6174, state.field_53418)) {
            state.field_53418 = class_1799.field_8037;
        }
        if (OverlayTweaks.shouldHideArmor(entity, class_1304.field_6172, state.field_53419)) {
            state.field_53419 = class_1799.field_8037;
        }
        if (OverlayTweaks.shouldHideArmor(entity, class_1304.field_6166, state.field_53420)) {
            state.field_53420 = class_1799.field_8037;
        }
        // Checked separately from the armor tests, so both can apply to the same entity.
        if (PerformanceModule.shouldHideFarMobGear(entity)) {
            // Held item models are cleared as well, not only the stacks.
            state.field_55305.method_65605();
            state.field_55307.method_65605();
            // Both fields get the same class_1799.field_8037 stack the armor fields receive.
            state.field_63601 = class_1799.field_8037;
            state.field_63602 = class_1799.field_8037;
        }
    }

}
