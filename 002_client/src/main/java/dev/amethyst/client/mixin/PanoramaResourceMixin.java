/*
 * After method_14486 of class_6861 returns, serves minecraft-namespace resources that
 * PanoramaOverrides maps to a local file by returning a new class_3298 that reads that file.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.panorama.PanoramaOverrides;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_6861;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_6861.class)
abstract class PanoramaResourceMixin {

    @Inject(method = "method_14486",
            at = @At("RETURN"), cancellable = true)
    private void amethyst$panorama(class_2960 resource, CallbackInfoReturnable<Optional<class_3298>> info) {
        // Identifiers from any other namespace pass through unchanged without consulting
        // PanoramaOverrides.
        if (!"minecraft".equals(resource.method_12836())) {
            return;
        }
        Path replacement = PanoramaOverrides.replacementFor(resource.method_12832());
        Optional<class_3298> original = info.getReturnValue();
        // A null path or an empty original leaves the result alone; the original is needed because
        // its method_45304 value is reused, and the file is opened only when the supplier runs.
        if (replacement == null || original.isEmpty()) {
            return;
        }
        // Keeps the original pack but serves the bytes from the replacement file.
        info.setReturnValue(Optional.of(new class_3298(original.get().method_45304(),
                () -> Files.newInputStream(replacement))));
    }
}
