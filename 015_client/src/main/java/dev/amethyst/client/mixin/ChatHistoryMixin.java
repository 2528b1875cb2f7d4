/*
 * Every literal 100 in every method of class_338 is rewritten. The chat module gets the vanilla
 * value and returns the length to use instead.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.feature.ChatModule;

import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

// Let the chat module replace the vanilla 100-entry history length
@Mixin(value = class_338.class, priority = 1500)
abstract class ChatHistoryMixin {
    /**
     * require = 0 lets the mixin apply even if no matching constant is found in any method.
     */
    @ModifyConstant(method = "*", constant = @Constant(intValue = 100), require = 0)
    private int amethyst$history(int value) {
        return ChatModule.getHistoryLength(value);
    }
}
