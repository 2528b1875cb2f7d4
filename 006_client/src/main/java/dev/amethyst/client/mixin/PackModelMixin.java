/*
 * Filters the unselected entries that the pack selection model hands out, keeping only compatible
 * packs. The filter applies only when ResourcePackToggles accepts this model's repository, so
 * other pack screens see the vanilla stream unchanged.
 */
package dev.amethyst.client.mixin;

import dev.amethyst.client.loading.ResourcePackToggles;

import java.util.stream.Stream;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides incompatible packs from the unselected list when the toggles apply to
 * this repository. Otherwise the model is returned untouched.
 */
@Mixin(PackSelectionModel.class)
abstract class PackModelMixin {

    /**
     * The model's own repository, checked on every call to decide whether the filter applies.
     */
    @Shadow
    @Final
    private PackRepository repository;

    @Inject(method = "getUnselected", at = @At("RETURN"), cancellable = true)
    private void amethyst$hideIncompatible(CallbackInfoReturnable<Stream<PackSelectionModel.Entry>> cir) {
        if (!ResourcePackToggles.isActiveRepository(repository)) return;
        // Stream filter is lazy, so each entry is tested only as the caller consumes the stream;
        // selected packs are untouched because only getUnselected is hooked.
        cir.setReturnValue(cir.getReturnValue().filter(e -> e.getCompatibility().isCompatible()));
    }
}
