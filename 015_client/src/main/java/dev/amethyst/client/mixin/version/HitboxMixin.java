/*
 * Extends entity hitbox drawing. The flag read in method_3954 is ORed with h.f(). When h.f()
 * holds, method_3956 is cancelled for every entity but class_1510 and replaced by its own box,
 * eye-height slab and look line, each gated by an h call.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.amethyst.client.j.d.h;

import net.minecraft.class_1297;
import net.minecraft.class_1510;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_761;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_898.class)
abstract class HitboxMixin {

    @ModifyExpressionValue(method = "method_3954(Lnet/minecraft/class_1297;DDDFFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_898;field_4680:Z"))
    private boolean amethyst$show(boolean original) {
        return original || h.f();
    }

    @Inject(method = "method_3956", at = @At("HEAD"), cancellable = true)
    private static void amethyst$hitbox(class_4587 matrices, class_4588 vertices, class_1297 entity,
                                        float tickDelta, float red, float green, float blue, CallbackInfo ci) {
        if (!h.f() || entity instanceof class_1510) {
            return;
        }
        // Cancelling comes before the h.a check, so an entity that h.a rejects gets no hitbox at
        // all.
        ci.cancel();
        if (!h.a(entity)) {
            return;
        }
        // Subtracting the entity's position makes the box relative to the entity, the same origin
        // the look line starts from.
        class_238 box = entity.method_5829().method_989(-entity.method_23317(), -entity.method_23318(), -entity.method_23321());
        if (h.g()) {
            int c = h.b(entity);
            // c is ARGB, so 0x80FF0000 gives red 1.0, green 0, blue 0 and alpha 128/255, and the
            // unsigned shift keeps alpha non-negative.
            class_761.method_22982(matrices, vertices, box, ((c >> 16) & 255) / 255.0F, ((c >> 8) & 255) / 255.0F,
                    (c & 255) / 255.0F, (c >>> 24) / 255.0F);
        }
        float eye = entity.method_5751();
        if (h.n()) {
            int c = h.o();
            // A slab 0.02 tall, centred on eye height and spanning the box's horizontal extent.
            class_761.method_22980(matrices, vertices, box.field_1323, eye - 0.01F, box.field_1321,
                    box.field_1320, eye + 0.01F, box.field_1324, ((c >> 16) & 255) / 255.0F,
                    ((c >> 8) & 255) / 255.0F, (c & 255) / 255.0F, (c >>> 24) / 255.0F);
        }
        if (h.p()) {
            int c = h.q();
            class_243 look = entity.method_5828(tickDelta);
            class_4587.class_4665 entry = matrices.method_23760();
            // Two vertices make one segment from (0, eye, 0) to two units along the look vector,
            // with the look vector as each vertex's normal.
            vertices.method_56824(entry, 0.0F, eye, 0.0F).method_39415(c)
                    .method_60831(entry, (float) look.field_1352, (float) look.field_1351, (float) look.field_1350);
            vertices.method_56824(entry, (float) (look.field_1352 * 2.0),(float) (eye + look.field_1351 * 2.0), (float) (look.field_1350 * 2.0))
                    .method_39415(c).method_60831(entry, (float) look.field_1352, (float) look.field_1351, (float) look.field_1350);
        }
    }
}
