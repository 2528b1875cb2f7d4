/*
 * Sends every int constant 100 in the chat component's methods through the chat HUD's history
 * length lookup, which receives the vanilla value.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.chat2.ChatHud;

import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Replaces the chat component's literal limit of 100 with the configured history length. */
@Mixin(value = ChatComponent.class, priority = 1500)
abstract class ChatHistoryMixin {

    /**
     * The method wildcard makes each literal 100 in the class pass through here, and require = 0
     * keeps loading going when nothing matches.
     */
    @ModifyConstant(method = "*", constant = @Constant(intValue = 100), require = 0)
    private int amethyst$history(int original) {
        return ChatHud.getHistoryLength(original);
    }
}
