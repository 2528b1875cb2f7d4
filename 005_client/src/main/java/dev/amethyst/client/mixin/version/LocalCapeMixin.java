/*
 * Rewrites the record returned by method_52814 so the local player can show a preview skin, cape
 * and arm model, and any player can show a cached cape. When no override applies the vanilla value
 * is returned unchanged. Otherwise a new class_8685 is built from the vanilla one with only the
 * overridden parts swapped.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.cape.CapeLoader;
import dev.amethyst.client.cape.CapeTextureCache;
import dev.amethyst.client.cape.SkinOverride;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the local player's preview cape, skin and model, and cached capes for
 *  any player, on top of the vanilla skin textures. */
@Mixin(class_742.class)
abstract class LocalCapeMixin {

    private static final class_2960 PLAIN_ELYTRA = class_2960.method_60656("textures/entity/equipment/wings/elytra.png");

    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void amethyst$cape(CallbackInfoReturnable<class_8685> cir) {
        class_742 player = (class_742) (Object) this;
        boolean self = player == class_310.method_1551().field_1724;
        class_2960 capeTexture = self ? SkinOverride.getPreviewSkin() : null;
        // For the local player the preview value wins, then CapeLoader's current cape; every
        // player then falls back to the cache keyed by method_5667().
        if (capeTexture == null && self) capeTexture = CapeLoader.getCurrentCape();
        if (capeTexture == null) capeTexture = CapeTextureCache.getCapeTexture(player.method_5667());
        class_2960 previewUrl = self ? SkinOverride.getSkin() : null;
        Boolean previewSlim = self ? SkinOverride.getSlim() : null;
        if (capeTexture == null && previewUrl == null && previewSlim == null) return;
        class_8685 current = cir.getReturnValue();
        class_2960 cape = capeTexture != null ? capeTexture : current.comp_1627();
        // A custom cape also becomes the elytra texture, or PLAIN_ELYTRA when the cache marks it
        // not visible, but only if vanilla's elytra is null or equals vanilla's cape; a distinct
        // vanilla elytra is kept.
        class_2960 elytra = capeTexture != null
                && (current.comp_1628() == null || current.comp_1628().equals(current.comp_1627()))
                ? CapeTextureCache.isVisible(capeTexture) ? capeTexture : PLAIN_ELYTRA
                : current.comp_1628();
        // A null previewSlim keeps vanilla's model; true picks field_41122 and false picks
        // field_41123.
        class_8685.class_7920 model = previewSlim == null ? current.comp_1629()
                : previewSlim.booleanValue()
                ? class_8685.class_7920.field_41122
                : class_8685.class_7920.field_41123;
        cir.setReturnValue(new class_8685(previewUrl != null ? previewUrl : current.comp_1626(),
                current.comp_1911(), cape, elytra, model, current.comp_1630()));
    }
}
