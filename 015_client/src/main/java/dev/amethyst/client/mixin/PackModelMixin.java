/*
 * Hooks the return of method_29639 on class_5369 and, when field_25626 is the repository
 * ResourcePackScreens accepts, rewraps the returned stream with a filter on
 * method_29648().method_14437(); for any other repository the stock stream is returned as is.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.background.ResourcePackScreens;

import java.util.stream.Stream;

import net.minecraft.class_3283;
import net.minecraft.class_5369;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drops incompatible entries from the pack list when {@link ResourcePackScreens#isSelectedRepository} accepts the repository.
 */
@Mixin(class_5369.class)
abstract class PackModelMixin {
    @Shadow @Final private class_3283 field_25626;

    @Inject(method = "method_29639", at = @At("RETURN"), cancellable = true)
    private void amethyst$hideIncompatible(CallbackInfoReturnable<Stream<class_5369.class_5371>> cir) {
        if (ResourcePackScreens.isSelectedRepository(field_25626)) {
            // Wraps rather than collects, so each entry is tested only when the caller consumes
            // the stream, and the result stays a single-use stream.
            cir.setReturnValue(cir.getReturnValue().filter(e -> e.method_29648().method_14437()));
        }
    }
}
