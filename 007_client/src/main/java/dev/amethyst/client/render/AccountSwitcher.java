/*
 * Replaces the running client's signed-in identity with a new username, UUID and access token,
 * then rebuilds the token-dependent services so they act for the new account. The new values are
 * written through mixin accessor interfaces cast from the Minecraft instance: first the user,
 * profile lookup, user API service and properties, then the friend list handler and social
 * manager, key pairs, reporting context and telemetry. The profile and the user properties are
 * fetched asynchronously on the non-critical IO pool, and the old friend handler and old telemetry
 * manager are closed as they are replaced.
 */
package dev.amethyst.client.render;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.FriendsService;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;
import com.mojang.logging.LogUtils;

import dev.amethyst.client.mixin.MinecraftSessionAccessor;
import dev.amethyst.client.mixin.version.FriendsAccessor;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.gui.screens.social.RemoteFriendListUpdateHandler;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.chat.report.ReportEnvironment;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.telemetry.ClientTelemetryManager;
import net.minecraft.util.Util;

import org.slf4j.Logger;

public final class AccountSwitcher {
    private static final Logger LOGGER = LogUtils.getLogger();

    private AccountSwitcher() {}

    public static void switchAccount(String username, UUID uuid, String token) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftSessionAccessor s = (MinecraftSessionAccessor) mc;
        FriendsAccessor f = (FriendsAccessor) mc;

        User newUser = new User(username, uuid, token, Optional.empty(), Optional.empty());

        // One authentication service built on the client's proxy yields both the user API and
        // friends services for the new token, and both exist before any client field is
        // overwritten.
        YggdrasilAuthenticationService authService = new YggdrasilAuthenticationService(mc.getProxy());
        UserApiService userApiService = authService.createUserApiService(token);
        FriendsService friendsService = authService.createFriendsService(token);

        // The old telemetry manager is captured before the swap so it can be closed only once its
        // replacement is installed.
        ClientTelemetryManager oldTelemetry = mc.getTelemetryManager();

        s.amethyst$setUser(newUser);
        s.amethyst$setProfileFuture(CompletableFuture.supplyAsync(
                () -> mc.services().sessionService().fetchProfile(uuid, true),
                Util.nonCriticalIoPool()));
        s.amethyst$setUserApiService(userApiService);
        // A rejected token does not fail the future: it logs and completes with the offline
        // property set, so readers of the future still get a value.
        s.amethyst$setUserPropertiesFuture(CompletableFuture.supplyAsync(() -> {
            try {
                return userApiService.fetchProperties();
            } catch (AuthenticationException ex) {
                LOGGER.error("Failed to fetch user properties", ex);
                return UserApiService.OFFLINE_PROPERTIES;
            }
        }, Util.nonCriticalIoPool()));

        // The previous account's handler is closed before a new one is built, so two handlers
        // never run for different accounts.
        f.amethyst$getFriendListHandler().close();
        RemoteFriendListUpdateHandler newHandler = new RemoteFriendListUpdateHandler(friendsService, mc);
        f.amethyst$setFriendListHandler(newHandler);
        // The social manager is given the new handler, so the handler must exist first; it is
        // started only when that manager reports the friend list as enabled.
        PlayerSocialManager newSocial = new PlayerSocialManager(mc, userApiService, friendsService, newHandler);
        s.amethyst$setPlayerSocialManager(newSocial);
        if (newSocial.isFriendListEnabled()) newHandler.start();

        s.amethyst$setProfileKeyPairManager(
                ProfileKeyPairManager.create(userApiService, newUser, mc.gameDirectory.toPath()));
        s.amethyst$setReportingContext(
                ReportingContext.create(ReportEnvironment.local(), userApiService));

        // Installed before the old manager is closed below, so the client always holds an open
        // telemetry manager.
        s.amethyst$setTelemetryManager(new ClientTelemetryManager(mc, userApiService, newUser));
        oldTelemetry.close();

        LOGGER.info("Switched account to {}", username);
    }
}
