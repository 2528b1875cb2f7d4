/*
 * Before class_332's method_35720 draws a line of text, looks up a player entry ChatHeads tied to
 * that text and draws its face at the same x and y, 8 pixels square. The draw is never cancelled,
 * so the text still renders.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.chathead.ChatHeads;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_640;
import net.minecraft.class_7532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_332.class)
abstract class ChatHeadFaceMixin {
    @Inject(method = "method_35720(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;III)V", at = @At("HEAD"))
    private void amethyst$face(class_327 textRenderer, class_5481 text, int x, int y, int color, CallbackInfo info) {
        class_640 entry = ChatHeads.entryFor(text);
        // OR-ing sets every colour bit, e.g. 0x80FF0000 becomes 0x80FFFFFF, leaving only alpha
        // from color.
        if (entry != null) {
            // Keep the text's alpha, draw the face untinted
            class_7532.method_44443((class_332) (Object) this, entry.method_52810(), x, y, 8, color | 0xFFFFFF);
        }
    }
}
