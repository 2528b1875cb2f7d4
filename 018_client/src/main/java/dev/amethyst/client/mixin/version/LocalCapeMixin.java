package dev.amethyst.client.mixin.version;

import dev.amethyst.client.cape.CapeLoader;
import dev.amethyst.client.cape.CapeManager;
import dev.amethyst.client.cape.CapeOverride;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Patches the {@link PlayerSkin} returned by {@link AbstractClientPlayer#getSkin()}: for the local
 * player the previewed cape, skin and arm model come first, then the current cape frame; for every
 * player a cape known for their UUID is used when nothing else is set.
 */
@Mixin(AbstractClientPlayer.class)
abstract class LocalCapeMixin {

    /** Vanilla elytra texture, used when the swapped-in cape should not show on the wings. */
    private static final ClientAsset.Texture PLAIN_ELYTRA =
            new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace("entity/equipment/wings/elytra"));

    /**
     * Texture wrappers are cached per identifier so every frame reuses one object; entries are
     * never removed.
     */
    private static final Map<Identifier, ClientAsset.Texture> ASSETS = new HashMap<>();

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void amethyst$cape(CallbackInfoReturnable<PlayerSkin> cir) {
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        boolean local = self == Minecraft.getInstance().player;
        // The cape is chosen in this order: preview, then the current cape frame (both for the
        // local player only), then a cape fetched by UUID.
        Identifier cape = local ? CapeOverride.getPreviewCape() : null;
        if (cape == null && local) cape = CapeManager.currentFrame();
        if (cape == null) cape = CapeLoader.fetchCape(self.getUUID());
        Identifier skin = local ? CapeOverride.getSkin() : null;
        Boolean slim = local ? CapeOverride.getSlim() : null;
        // With nothing to replace, the game's own skin is returned untouched.
        if (cape == null && skin == null && slim == null) return;

        PlayerSkin base = cir.getReturnValue();
        ClientAsset.Texture capeAsset = cape != null
                ? ASSETS.computeIfAbsent(cape, id -> new ClientAsset.ResourceTexture(id, id))
                : base.cape();
        // The cape goes on the wings only when the elytra had no texture of its own or just
        // mirrored the old cape; when isVisible is false for the cape, the plain elytra is used.
        ClientAsset.Texture elytraAsset = cape != null && (base.elytra() == null || base.elytra().equals(base.cape()))
                ? (CapeLoader.isVisible(cape) ? capeAsset : PLAIN_ELYTRA)
                : base.elytra();
        ClientAsset.Texture bodyAsset = skin != null
                ? ASSETS.computeIfAbsent(skin, id -> new ClientAsset.ResourceTexture(id, id))
                : base.body();
        // A null keeps the model of the base skin; true forces slim and false forces wide.
        PlayerModelType model = slim == null ? base.model()
                : slim ? PlayerModelType.SLIM : PlayerModelType.WIDE;
        cir.setReturnValue(new PlayerSkin(bodyAsset, capeAsset, elytraAsset, model, base.secure()));
    }
}
