/*
 * Redirects each integer constant 100 found in any method of class_338 through
 * ChatHistoryHelper.historyLimit, so the chat limit can be changed at runtime.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.feature.chat.ChatHistoryHelper;

import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = class_338.class, priority = 1500)
abstract class ChatHistoryMixin {

    // Replaces the vanilla 100-entry chat limit with the configured one.
    @ModifyConstant(method = "*", constant = @Constant(intValue = 100), require = 0)
    private int amethyst$history(int value) {
        // Priority 1500 applies this after default-priority mixins, and require = 0 tolerates
        // finding no match; the matched 100 is passed in.
        return ChatHistoryHelper.historyLimit(value);
    }
}
