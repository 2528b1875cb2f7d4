/*
 * Wraps the call in class_338's method_1815 that splits a chat line's text into width-limited
 * pieces, then passes those pieces to ChatHeads.attach with the line's comp_893 value so later
 * draws of them can find a face.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.amethyst.client.chathead.ChatHeads;

import java.util.List;

import net.minecraft.class_303;
import net.minecraft.class_327;
import net.minecraft.class_338;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_338.class)
abstract class ChatHeadLinesMixin {
    @WrapOperation(
        method = "method_1815",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_341;method_1850(Lnet/minecraft/class_5348;ILnet/minecraft/class_327;)Ljava/util/List;")
    )
    private List<class_5481> amethyst$headLines(class_5348 text, int maxWidth, class_327 textRenderer, Operation<List<class_5481>> operation, class_303 line) {
        List<class_5481> lines = operation.call(text, maxWidth, textRenderer);
        // The same list instance is attached and returned, so attach sees exactly the pieces the
        // caller uses.
        ChatHeads.attach(line.comp_893(), lines);
        return lines;
    }
}
