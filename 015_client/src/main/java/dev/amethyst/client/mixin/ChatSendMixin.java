package dev.amethyst.client.mixin;

import dev.amethyst.client.feature.EmojiModule;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Swap emoji codes for their characters when a message is about to be sent
@Mixin(class_634.class)
abstract class ChatSendMixin {
    /**
     * Replacing the String argument at HEAD means all of method_45729 sees the rewritten message,
     * not the typed one.
     */
    @ModifyVariable(method = "method_45729", at = @At("HEAD"), argsOnly = true)
    private String amethyst$emojis(String message) {
        return EmojiModule.replaceCodes(message);
    }
}
