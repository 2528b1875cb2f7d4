package dev.amethyst.client.mixin;

import dev.amethyst.client.panorama.BackgroundRegistry;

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

/**
 * Serves {@code minecraft} resources from the file {@link BackgroundRegistry#fileFor} registers for them, keeping the stock resource's pack.
 * Other namespaces, and paths without a registered file, resolve untouched.
 */
@Mixin(class_6861.class)
abstract class PanoramaResourceMixin {
    @Inject(method = "method_14486", at = @At("RETURN"), cancellable = true)
    private void amethyst$panorama(class_2960 id, CallbackInfoReturnable<Optional<class_3298>> cir) {
        // Checked first, so ids in other namespaces never reach the registry lookup.
        if (!"minecraft".equals(id.method_12836())) return;

        Path file = BackgroundRegistry.fileFor(id.method_12832());
        Optional<class_3298> stock = cir.getReturnValue();
        // Without a stock resource there is no pack to keep, so a registered file alone changes
        // nothing.
        if (file == null || !stock.isPresent()) return;

        class_3298 resource = stock.get();
        // The file is opened only when the supplier is called, so a missing file fails at read
        // time with the IOException from Files.newInputStream.
        cir.setReturnValue(Optional.of(new class_3298(resource.method_45304(), () -> Files.newInputStream(file))));
    }
}
