/*
 * Replaces the client's logged-in identity at runtime by writing new objects into the Minecraft
 * instance through a mixin accessor, then rebuilding every service that is built from the token.
 * The new user and user API service are created first, and the old telemetry manager is captured.
 * Then user, profile future, API service, properties future, social manager, key pair manager,
 * reporting context and telemetry manager are set in turn, and only after that is the old
 * telemetry closed. Profile and properties load on the non-critical IO pool, so they may still be
 * pending when the method returns.
 */
package dev.amethyst.client.screen;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;
import com.mojang.logging.LogUtils;

import dev.amethyst.client.mixin.MinecraftSessionAccessor;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.chat.report.ReportEnvironment;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.telemetry.ClientTelemetryManager;
import net.minecraft.util.Util;

import org.slf4j.Logger;

/**
 * Swaps the local Minecraft session (username, profile UUID and access token) on a running client
 * and rebuilds the services that depend on it, then closes the previous telemetry manager.
 */
public final class AccountSwitcher {
    private static final Logger LOGGER = LogUtils.getLogger();

    private AccountSwitcher() {}

    public static void switchAccount(String username, UUID uuid, String token) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftSessionAccessor accessor = (MinecraftSessionAccessor) mc;

        User newUser = new User(username, uuid, token, Optional.empty(), Optional.empty());
        UserApiService newUserApiService = new YggdrasilAuthenticationService(mc.getProxy()).createUserApiService(token);
        ClientTelemetryManager oldTelemetry = mc.getTelemetryManager();

        accessor.amethyst$setUser(newUser);
        // The lookup is stored as a future rather than awaited, so switching never blocks the
        // calling thread on network I/O.
        accessor.amethyst$setProfileFuture(CompletableFuture.supplyAsync(
                () -> mc.services().sessionService().fetchProfile(uuid, true), Util.nonCriticalIoPool()));
        accessor.amethyst$setUserApiService(newUserApiService);
        accessor.amethyst$setUserPropertiesFuture(CompletableFuture.supplyAsync(() -> {
            try {
                return newUserApiService.fetchProperties();
            } catch (AuthenticationException e) {
                LOGGER.error("Failed to fetch user properties", e);
                return UserApiService.OFFLINE_PROPERTIES;
            }
        }, Util.nonCriticalIoPool()));
        // Each service from here on is built from newUserApiService, so none of them keeps using
        // the previous token's API service.
        accessor.amethyst$setPlayerSocialManager(new PlayerSocialManager(mc, newUserApiService));
        accessor.amethyst$setProfileKeyPairManager(ProfileKeyPairManager.create(newUserApiService, newUser, mc.gameDirectory.toPath()));
        accessor.amethyst$setReportingContext(ReportingContext.create(ReportEnvironment.local(), newUserApiService));
        accessor.amethyst$setTelemetryManager(new ClientTelemetryManager(mc, newUserApiService, newUser));

        oldTelemetry.close();
        LOGGER.info("Switched account to {}", username);
    }
}
