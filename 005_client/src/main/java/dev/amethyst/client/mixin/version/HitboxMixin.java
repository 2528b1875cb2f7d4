/*
 * Replaces the per-entity box drawing in class_898 while Hitboxes is enabled. The read of
 * field_4680 in method_3954 is OR'd with the enabled flag so the drawing path runs even when that
 * flag is off. method_3956 is then cancelled and redrawn from the Hitboxes settings as an optional
 * coloured box, a thin eye-height slab and a look line. Entities of class_1510 fall through to
 * vanilla drawing.
 */
package dev.amethyst.client.mixin.version;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.amethyst.client.visual.Hitboxes;

import net.minecraft.class_1297;
import net.minecraft.class_1510;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_898;
import net.minecraft.class_9974;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forces the hitbox flag on while custom hitboxes are enabled and draws them in
 *  place of vanilla's, except for ender dragons. */
@Mixin(class_898.class)
abstract class HitboxMixin {

    /** field_4680 is the render-hitboxes flag. */
    @ModifyExpressionValue(
        method = "method_3954(Lnet/minecraft/class_1297;DDDFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_897;)V",
        at = @At(value = "FIELD",
            target = "Lnet/minecraft/class_898;field_4680:Z"))
    private boolean amethyst$show(boolean orig) { return orig || Hitboxes.isEnabled(); }

    @Inject(method = "method_3956", at = @At("HEAD"), cancellable = true)
    private static void amethyst$hitbox(class_4587 matrices, class_4588 vc, class_1297 entity,
                                        float tickDelta, float red,
                                        float green, float blue, CallbackInfo ci) {
        // Returning before the cancel lets vanilla draw; class_1510 entities always take that
        // path.
        if (!Hitboxes.isEnabled() || entity instanceof class_1510) return;
        ci.cancel();

        // Offsetting by the negated entity position gives entity-relative coordinates: a box from
        // (10,64,10) to (10.6,65.8,10.6) for an entity at (10.3,64,10.3) becomes (-0.3,0,-0.3) to
        // (0.3,1.8,0.3).
        class_238 box = entity.method_5829()
                .method_989(-entity.method_23317(), -entity.method_23318(), -entity.method_23321());
        if (Hitboxes.isBoxShown()) {
            int c = Hitboxes.getEntityColour(entity);
            // Colours are unpacked as ARGB; alpha uses >>> so 0x80FF0000 gives alpha 128/255, red
            // 1 and green and blue 0 instead of a negative alpha.
            class_9974.method_62295(matrices, vc, box, ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f,
                    (c & 0xFF) / 255f, (c >>> 24) / 255f);
        }
        float ey = entity.method_5751();
        if (Hitboxes.isEyeLineShown()) {
            int c = Hitboxes.getEyeColour();
            // A slab 0.02 tall centred on ey, spanning the box's horizontal extent.
            class_9974.method_62292(matrices, vc, box.field_1323, ey - 0.01f, box.field_1321,
                    box.field_1320, ey + 0.01f, box.field_1324,
                    ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, (c >>> 24) / 255f);
        }
        if (Hitboxes.isLookLineShown()) {
            int c = Hitboxes.getLookColour();
            class_243 look = entity.method_5828(tickDelta); // rotation vector
            class_4587.class_4665 entry = matrices.method_23760();
            // Two vertices, each carrying colour c and the look vector as normal: the first at (0,
            // ey, 0), the second twice the look vector further, so look (0,0,1) with ey 1.62 ends
            // at (0,1.62,2).
            vc.method_56824(entry, 0f, ey, 0f).method_39415(c)
                    .method_60831(entry, (float) look.field_1352, (float) look.field_1351, (float) look.field_1350);
            vc.method_56824(entry, (float) (look.field_1352 * 2.0),
                            (float) (ey + look.field_1351 * 2.0),
                            (float) (look.field_1350 * 2.0)).method_39415(c)
                    .method_60831(entry, (float) look.field_1352, (float) look.field_1351, (float) look.field_1350);
        }
    }
}
