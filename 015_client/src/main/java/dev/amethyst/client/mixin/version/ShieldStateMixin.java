package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.combat.ShieldTints;

import net.minecraft.class_10444;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the stamped shield tint and draw drop on the render state, publishes
 * the tint to {@link ShieldTints#tint} while the state renders, and lowers the
 * pose by the drop inside a push/pop bracket.
 */
@Mixin(class_10444.class)
abstract class ShieldStateMixin implements ShieldTints.TintAccess {

    /**
     * A tint and drop of 0 mean nothing was stamped.
     */
    @Unique private int amethyst$tint;
    @Unique private float amethyst$drop;

    @Override public int amethyst$tint() {
        return this.amethyst$tint;
    }

    @Override public void amethyst$setTint(int tint) {
        this.amethyst$tint = tint;
    }

    @Override public void amethyst$setDrop(float drop) {
        this.amethyst$drop = drop;
    }

    // Reset the stamped values together with the state.
    @Inject(method = "method_65605", at = @At("TAIL"))
    private void amethyst$clear(CallbackInfo ci) {
        // Reset with the state, so a reused state never carries the previous item's tint or drop.
        this.amethyst$tint = 0;
        this.amethyst$drop = 0f;
    }

    @Inject(method = "method_65604", at = @At("HEAD"))
    private void amethyst$begin(CallbackInfo ci, @Local(argsOnly = true) class_4587 pose) {
        // The tint is published in a static only while this state renders. The RETURN hook sets it
        // back to 0.
        ShieldTints.tint = this.amethyst$tint;
        // The pose is pushed only for a non-zero drop. The RETURN hook tests the same field, so
        // each push gets exactly one pop.
        if (this.amethyst$drop != 0f) {
            pose.method_22903();
            // A negative y lowers the pose, so a drop of 0.1 moves it down by 0.1.
            pose.method_46416(0f, -this.amethyst$drop, 0f);
        }
    }

    @Inject(method = "method_65604", at = @At("RETURN"))
    private void amethyst$end(CallbackInfo ci, @Local(argsOnly = true) class_4587 pose) {
        ShieldTints.tint = 0;
        if (this.amethyst$drop != 0f) {
            // Pops the matrix pushed at HEAD.
            pose.method_22909();
        }
    }
}
