package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.amethyst.client.feature.ChatModule;

import net.minecraft.class_2561;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The chat-receive hook: every message added to the chat passes through
 * {@link ChatModule#decorate} first (screenshot buttons, emoji pictures, timestamp, chat head).
 */
@Mixin(class_338.class)
abstract class ChatReceiveMixin {
    /**
     * A null result means the message is not shown, so the original add is skipped.
     */
    @WrapMethod(method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V")
    private void amethyst$receive(class_2561 message, class_7469 signature, class_7591 indicator,
                                  Operation<Void> original) {
        class_2561 shown = ChatModule.decorate(message);
        if (shown != null) {
            original.call(shown, signature, indicator);
        }
    }
}
