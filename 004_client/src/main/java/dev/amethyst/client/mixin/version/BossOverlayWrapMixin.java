/*
 * Wraps class_337's method_1796 so the boss bar is drawn through ClientHelpers.renderButton under
 * the key "boss_bar", passing the graphics and a callback that runs the original drawing.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.amethyst.client.render.ClientHelpers;

import net.minecraft.class_332;
import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_337.class)
abstract class BossOverlayWrapMixin {

    @WrapMethod(method = "method_1796")
    private void amethyst$bossBar(class_332 graphics, Operation<Void> original) {
        ClientHelpers.renderButton("boss_bar", graphics, () -> original.call(graphics));
    }
}
