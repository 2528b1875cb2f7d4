package dev.amethyst.client.mixin;

import dev.amethyst.client.panorama.PanoramaFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Serves a local file in place of a vanilla resource when one is mapped for
 *  its path. */
@Mixin(MultiPackResourceManager.class)
abstract class PanoramaResourceMixin {

    @Inject(method = "getResource", at = @At("RETURN"), cancellable = true)
    private void amethyst$panorama(Identifier location, CallbackInfoReturnable<Optional<Resource>> cir) {
        // Only resources in the minecraft namespace are replaced.
        if (!"minecraft".equals(location.getNamespace())) return;
        // Null means no local file is mapped for this path.
        final Path file = PanoramaFiles.resolve(location.getPath());
        final Optional<Resource> base = cir.getReturnValue();
        // Only resources some pack provides are replaced. A mapped file for a missing path leaves
        // the result empty. The file opens on each stream request, so read errors surface there.
        if (file == null || base.isEmpty()) return;
        // Only the stream is replaced; the pack source stays the original one.
        cir.setReturnValue(Optional.of(
                new Resource(base.get().source(), () -> Files.newInputStream(file))));
    }
}
