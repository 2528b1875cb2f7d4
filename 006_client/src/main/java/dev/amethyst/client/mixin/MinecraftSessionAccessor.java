/*
 * Setter-only accessor mixin for Minecraft's account session objects: the user, its profile and
 * property futures, the user API service and the managers built on it. Other code uses it to swap
 * these objects on a running client.
 */
package dev.amethyst.client.mixin;

import com.mojang.authlib.minecraft.UserApiService;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.telemetry.ClientTelemetryManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Write access to Minecraft's session-related fields. */
@Mixin(Minecraft.class)
public interface MinecraftSessionAccessor {

    @Mutable
    @Accessor("user")
    void amethyst$setUser(User user);

    /**
     * Typed as CompletableFuture<?> so callers can pass a future of any result type.
     */
    @Mutable
    @Accessor("profileFuture")
    void amethyst$setProfileFuture(CompletableFuture<?> future);

    @Mutable
    @Accessor("userApiService")
    void amethyst$setUserApiService(UserApiService service);

    @Mutable
    @Accessor("userPropertiesFuture")
    void amethyst$setUserPropertiesFuture(CompletableFuture<?> future);

    @Mutable
    @Accessor("playerSocialManager")
    void amethyst$setPlayerSocialManager(PlayerSocialManager manager);

    @Mutable
    @Accessor("profileKeyPairManager")
    void amethyst$setProfileKeyPairManager(ProfileKeyPairManager manager);

    @Accessor("reportingContext")
    void amethyst$setReportingContext(ReportingContext context);

    @Mutable
    @Accessor("telemetryManager")
    void amethyst$setTelemetryManager(ClientTelemetryManager manager);
}
