/*
 * Wraps five drawing methods of class_329 so the crosshair, scoreboard, effects, player list and
 * food parts each pass through ClientHelpers.renderButton under their own string key. Each wrapper
 * hands renderButton the original call as a lambda with its arguments unchanged, so renderButton
 * decides whether and when the original drawing happens.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.amethyst.client.render.ClientHelpers;

import net.minecraft.class_1657;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_329.class)
abstract class HudWrapMixin {

    @WrapMethod(method = "method_1736")
    private void amethyst$crosshair(class_332 graphics, class_9779 tickCounter, Operation<Void> original) {
        // The string key is the only thing that tells these calls apart inside renderButton, so
        // changing one changes what renderButton is told is being drawn.
        ClientHelpers.renderButton("crosshair", graphics, () -> original.call(graphics, tickCounter));
    }

    @WrapMethod(method = "method_55803")
    private void amethyst$scoreboard(class_332 graphics, class_9779 tickCounter, Operation<Void> original) {
        ClientHelpers.renderButton("scoreboard", graphics, () -> original.call(graphics, tickCounter));
    }

    @WrapMethod(method = "method_1765")
    private void amethyst$effects(class_332 graphics, class_9779 tickCounter, Operation<Void> original) {
        ClientHelpers.renderButton("effects", graphics, () -> original.call(graphics, tickCounter));
    }

    @WrapMethod(method = "method_55804")
    private void amethyst$tabList(class_332 graphics, class_9779 tickCounter, Operation<Void> original) {
        ClientHelpers.renderButton("player_list", graphics, () -> original.call(graphics, tickCounter));
    }

    /**
     * method_58477 takes a player and x, y positions instead of a tick counter, and the lambda
     * forwards all four unchanged.
     */
    @WrapMethod(method = "method_58477")
    private void amethyst$food(class_332 graphics, class_1657 player, int x, int y, Operation<Void> original) {
        ClientHelpers.renderButton("food", graphics, () -> original.call(graphics, player, x, y));
    }
}
