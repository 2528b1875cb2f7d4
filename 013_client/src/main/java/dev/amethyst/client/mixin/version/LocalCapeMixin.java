/*
 * Rebuilds the class_8685 returned by method_52814 whenever a cape, skin or model override
 * applies. The cape is taken, in order, from CapeOverrides.getCape and
 * ClientStartedHandler.currentCape for the local player, then from CapeLookup by UUID for any
 * player. Each field without an override is copied from the vanilla record.
 */
package dev.amethyst.client.mixin.version;

import dev.amethyst.client.cosmetics.CapeLookup;
import dev.amethyst.client.cosmetics.CapeOverrides;
import dev.amethyst.client.cosmetics.ClientStartedHandler;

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
 * Replaces the cape, elytra, skin texture and model of a player's skin. Skin
 * and model overrides apply to the local player only.
 */
@Mixin(class_742.class)
abstract class LocalCapeMixin {

    /**
     * Elytra asset used when a custom cape is set but should not double as the elytra texture.
     */
    private static final class_12079.class_12081 PLAIN_ELYTRA =
            new class_12079.class_10726(class_2960.method_60656("entity/equipment/wings/elytra"));

    /**
     * Texture assets, cached per identifier.
     */
    private static final Map<class_2960, class_12079.class_12081> ASSETS = new HashMap<>();

    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void amethyst$cape(CallbackInfoReturnable<class_8685> cir) {
        class_742 player = (class_742) (Object) this;
        boolean local = player == class_310.method_1551().field_1724;

        // The local player's own cape override.
        class_2960 cloak = local ? CapeOverrides.getCape() : null;

        // The started-handler cape is a fallback for the local player only, used when there is no
        // explicit override.
        if (cloak == null && local) {
            cloak = ClientStartedHandler.currentCape();
        }

        if (cloak == null) {
            // Cape looked up by the player's UUID.
            cloak = CapeLookup.capeFor(player.method_5667());
        }
        class_2960 override = local ? CapeOverrides.getSkin() : null;
        Boolean slim = local ? CapeOverrides.getSlim() : null;

        // Nothing to override, so the vanilla return value stands untouched.
        if (cloak == null && override == null && slim == null) {
            return;
        }

        class_8685 vanilla = cir.getReturnValue();
        // ASSETS keeps one asset per identifier, so later calls for the same cape or skin reuse
        // the object built the first time.
        class_12079.class_12081 back =
                cloak != null
                        ? ASSETS.computeIfAbsent(cloak,
                                id -> new class_12079.class_10726(id, id))
                        : vanilla.comp_1627();
        // The elytra changes only when a cape is set and the vanilla elytra is null or equal to
        // the vanilla cape. It then becomes the new cape if usesCapeForElytra says so, otherwise
        // PLAIN_ELYTRA. A distinct vanilla elytra is kept.
        class_12079.class_12081 elytra =
                cloak != null && (vanilla.comp_1628() == null
                        || vanilla.comp_1628().equals(vanilla.comp_1627()))
                        ? CapeLookup.usesCapeForElytra(cloak) ? back : PLAIN_ELYTRA
                        : vanilla.comp_1628();
        class_12079.class_12081 skin =
                override != null
                        ? ASSETS.computeIfAbsent(override,
                                id -> new class_12079.class_10726(id, id))
                        : vanilla.comp_1626();
        // slim true picks field_41122, false picks field_41123, and null keeps the vanilla model.
        class_7920 model = slim != null
                ? (slim ? class_7920.field_41122 : class_7920.field_41123)
                : vanilla.comp_1629();

        // comp_1630 is carried over from the vanilla record unchanged.
        cir.setReturnValue(new class_8685(
                skin, back, elytra, model, vanilla.comp_1630()));
    }

}
