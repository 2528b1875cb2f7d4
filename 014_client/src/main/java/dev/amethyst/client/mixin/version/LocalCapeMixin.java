/*
 * Rewrites the textures method_52814 returns for a player. The cape comes from the local profile
 * override, then the active cape, both only for the local player, then SkinFiles' cape for that
 * player's UUID; skin and slim-model overrides come only from the local profile. With no override
 * the vanilla result stands. Otherwise a new class_8685 is built part by part, keeping each
 * original part that has no override. Texture assets are cached per identifier, so an override
 * builds its asset object once and reuses it.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.preview.CapeManager;
import dev.amethyst.client.preview.ProfileOverrides;
import dev.amethyst.client.preview.SkinFiles;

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

// Local-player cape override plus per-player SkinFiles capes.
@Mixin(class_742.class)
abstract class LocalCapeMixin {

    private static final class_12079.class_12081 PLAIN_ELYTRA =
            new class_12079.class_10726(class_2960.method_60656("entity/equipment/wings/elytra"));
    /**
     * One entry per distinct cape or skin identifier; the shown code never removes entries.
     */
    private static final Map<class_2960, class_12079.class_12081> ASSETS = new HashMap<>();

    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void amethyst$cape(CallbackInfoReturnable<class_8685> cir) {
        class_742 self = (class_742) (Object) this;
        // Identity check against the client's own player decides which override sources apply.
        boolean local = self == class_310.method_1551().field_1724;

        // Local override first, then the active cape, then the per-player cape.
        class_2960 cape = local ? ProfileOverrides.getCape() : null;
        if (cape == null && local) cape = CapeManager.getActiveCape();
        if (cape == null) cape = SkinFiles.getCapeFor(self.method_5667());

        // Skin and model overrides apply only to the local player.
        class_2960 skin = local ? ProfileOverrides.getSkin() : null;
        Boolean slim = local ? ProfileOverrides.isSlim() : null;

        if (cape == null && skin == null && slim == null) return;

        class_8685 original = (class_8685) cir.getReturnValue();

        class_12079.class_12081 capeAsset = cape != null
                ? ASSETS.computeIfAbsent(cape, c -> new class_12079.class_10726(c, c))
                : original.comp_1627();

        // With a new cape, an absent elytra or one that just mirrors the old cape is replaced.
        class_12079.class_12081 elytra = cape != null && (original.comp_1628() == null
                || original.comp_1628().equals(original.comp_1627()))
                ? (SkinFiles.hasElytra(cape) ? capeAsset : PLAIN_ELYTRA)
                : original.comp_1628();

        class_12079.class_12081 bodySkin = skin != null
                ? ASSETS.computeIfAbsent(skin, s -> new class_12079.class_10726(s, s))
                : original.comp_1626();

        class_7920 bodyModel = slim == null ? original.comp_1629()
                : (slim ? class_7920.field_41122 : class_7920.field_41123);

        // The fifth component is carried over from the original unchanged.
        cir.setReturnValue(new class_8685(bodySkin, capeAsset, elytra,
                bodyModel, original.comp_1630()));
    }
}
