/*
 * Rewrites the class_10933 that class_897.method_68835 returns for an entity, filtering and
 * recolouring its class_10932 parts according to h. A null state, or h.f() being false, passes the
 * state through unchanged. If h.a(entity) is false, an empty state with zeroed doubles replaces
 * it. Otherwise the parts are rebuilt one by one and wrapped in a new state.
 */
package dev.amethyst.client.mixin.version;

import com.google.common.collect.ImmutableList;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.amethyst.client.j.d.h;

import net.minecraft.class_10932;
import net.minecraft.class_10933;
import net.minecraft.class_1297;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_897.class)
abstract class HitboxStateMixin {
    @ModifyReturnValue(method = "method_68835(Lnet/minecraft/class_1297;FZ)Lnet/minecraft/class_10933;", at = @At("RETURN"))
    private class_10933 amethyst$colours(
            class_10933 state, @Local(argsOnly = true) class_1297 entity
    ) {
        if (!h.f() || state == null) {
            return state;
        }
        if (!h.a(entity)) {
            return new class_10933(
                    0.0,
                    0.0,
                    0.0,
                    ImmutableList.of()
            );
        }
        ImmutableList.Builder<class_10932> parts = ImmutableList.builder();
        int index = 0;
        for (class_10932 part : state.comp_3864()) {
            // index advances for every part, including skipped ones, so only the first element of
            // comp_3864 counts as main.
            boolean main = index++ == 0;
            // The three floats are compared with exact ==, so 1, 0, 0 qualifies but 0.99 does not.
            boolean fixed = !main
                    && part.comp_3858() == 1F
                    && part.comp_3859() == 0F
                    && part.comp_3860() == 0F
                    && Math.abs(
                    part.comp_3853() - part.comp_3850()
            ) < 0.05;
            if (main || fixed) {
                /* The first part and flat red parts get the mod's colours,
                   or are dropped when their toggle is off. */
                if (main ? !h.g() : !h.n()) {
                    continue;
                }
                int hex = main
                        ? h.b(entity)
                        : h.o();
                // hex is unpacked as 0xRRGGBB into the last three arguments; for example, 0xFF8000
                // gives 1.0, 128/255 ≈ 0.502 and 0.0.
                parts.add(new class_10932(
                        part.comp_3849(),
                        part.comp_3850(),
                        part.comp_3851(),
                        part.comp_3852(),
                        part.comp_3853(),
                        part.comp_3854(),
                        part.comp_3855(),
                        part.comp_3856(),
                        part.comp_3857(),
                        (hex >> 16 & 0xFF) / 255f,
                        (hex >> 8 & 0xFF) / 255f,
                        (hex & 0xFF) / 255f
                ));
            } else {
                parts.add(part);
            }
        }
        // When h.p() is false the three doubles become 0.0, but the filtered parts are kept.
        return h.p()
                ? new class_10933(
                state.comp_3861(),
                state.comp_3862(),
                state.comp_3863(),
                parts.build()
        )
                : new class_10933(
                0.0,
                0.0,
                0.0,
                parts.build()
        );
    }
}
