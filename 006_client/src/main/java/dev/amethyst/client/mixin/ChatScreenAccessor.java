/*
 * Accessor mixin that gives other client code the chat screen's private input box.
 */
package dev.amethyst.client.mixin;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Hands out the chat screen's input box. */
@Mixin(ChatScreen.class)
public interface ChatScreenAccessor {

    /**
     * The generated getter returns the screen's live EditBox instance.
     */
    @Accessor("input")
    EditBox amethyst$input();
}
