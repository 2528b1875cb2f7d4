package dev.amethyst.client.mixin.version;

import dev.amethyst.client.cape.CapeCache;
import dev.amethyst.client.cape.CapeManager;
import dev.amethyst.client.cape.SkinManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The cape swap: replaces the cape, elytra, body texture and model type in the
 * player's skin textures with the client's own choices (see
 * {@link dev.amethyst.client.cape.CapeManager}).
 */
@Mixin(class_742.class)
abstract class LocalCapeMixin {

    /** Plain elytra texture, used when a custom cape should not be shown on the elytra. */
    private static final class_12079.class_12081 PLAIN_ELYTRA =
            new class_12079.class_10726(class_2960.method_60656("entity/equipment/wings/elytra"));

    /** Texture wrappers, cached per location. */
    private static final Map<class_2960, class_12079.class_12081> ASSETS = new HashMap<>();

    /**
     * At RETURN, the vanilla result is replaced only when some override exists. Otherwise it
     * passes through untouched.
     */
    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void amethyst$cape(CallbackInfoReturnable<class_8685> cir) {
        class_742 self = (class_742) (Object) this;
        // Preview, cape frame, skin and model overrides apply only to the local player. Other
        // players can only get their UUID-cached cape.
        boolean self$ = self == class_310.method_1551().field_1724;
        // Precedence: the preview texture, then the current cape frame, then the UUID cache.
        class_2960 cape = self$ ? SkinManager.getPreviewTexture() : null;
        if (cape == null && self$) {
            cape = CapeManager.currentFrame();
        }
        if (cape == null) {
            // Fall back to the cape cached for this player's UUID.
            cape = CapeCache.getCape(self.method_5667());
        }
        // The local player's own skin texture and model type overrides.
        class_2960 skin = self$ ? SkinManager.getSkinTexture() : null;
        // null keeps the vanilla model type. true selects field_41122 and false selects
        // field_41123.
        Boolean slim = self$ ? SkinManager.getSlimModel() : null;
        // Nothing to override, so the vanilla result stands.
        if (cape == null && skin == null && slim == null) {
            return;
        }

        class_8685 base = cir.getReturnValue();

        // Wrappers are cached per location, so repeated calls reuse one object per texture.
        class_12079.class_12081 capeAssets = cape != null
                ? ASSETS.computeIfAbsent(cape, id -> new class_12079.class_10726(id, id))
                : base.comp_1627();
        // The elytra follows the cape only if vanilla had no elytra texture or one equal to its
        // cape. A distinct elytra texture is kept. A cape that isn't shown falls back to the plain
        // elytra.
        class_12079.class_12081 elytra = cape != null
                && (base.comp_1628() == null || base.comp_1628().equals(base.comp_1627()))
                ? (CapeCache.isShown(cape) ? capeAssets : PLAIN_ELYTRA)
                : base.comp_1628();
        class_12079.class_12081 bodyAssets = skin != null
                ? ASSETS.computeIfAbsent(skin, id -> new class_12079.class_10726(id, id))
                : base.comp_1626();
        class_7920 model = slim == null ? base.comp_1629()
                : slim ? class_7920.field_41122 : class_7920.field_41123;
        // comp_1630 is carried over unchanged.
        cir.setReturnValue(new class_8685(bodyAssets, capeAssets, elytra, model,
                base.comp_1630()));
    }
}
