package dev.amethyst.client.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.cape.NameTags;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link NameTags} decorate an entity's name tag, replacing it only when a different text
 * comes back.
 */
@Mixin(class_897.class)
abstract class OwnNameTextMixin {

    /**
     * Runs at RETURN, so NameTags gets vanilla's finished name tag.
     */
    @Inject(method = "method_62426", at = @At("RETURN"), cancellable = true)
    private void amethyst$ownName(CallbackInfoReturnable<class_2561> cir, @Local(argsOnly = true) class_1297 entity) {
        class_2561 decorated = NameTags.decorateName(entity, cir.getReturnValue());
        // This is an identity check: returning the same instance means no change, and an equal but
        // new text still replaces it.
        if (decorated != cir.getReturnValue()) {
            cir.setReturnValue(decorated);
        }
    }
}
