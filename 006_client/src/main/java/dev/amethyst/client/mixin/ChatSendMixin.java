package dev.amethyst.client.mixin;

import dev.amethyst.client.chat2.EmojiChatHud;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Passes outgoing chat messages through the emoji replacement before they are sent. */
@Mixin(ClientPacketListener.class)
abstract class ChatSendMixin {

    /**
     * Rewrites the message argument at the head of sendChat, so everything later in the method
     * sees the replaced text.
     */
    @ModifyVariable(method = "sendChat", at = @At("HEAD"), argsOnly = true)
    private String amethyst$emojis(String message) {
        return EmojiChatHud.replaceNames(message);
    }
}
