/*
 * Replaces the running client's signed-in user at runtime. It builds a new User from a name, UUID
 * and access token, then rebuilds the token-bound services the client holds: user API, profile and
 * property fetches, friend list, social manager, profile key pair, chat reporting and telemetry.
 * Each one is written into the Minecraft instance through mixin accessor casts. The profile and
 * property fetches start asynchronously on the non-critical I/O pool, so the call does not wait on
 * the network.
 */
package dev.amethyst.client.core;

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
    private static final Logger logger = LogUtils.getLogger();

    private AccountSwitcher() {
    }

    public static void switchAccount(String username, UUID uuid, String token){
        Minecraft mc = Minecraft.getInstance();
        MinecraftSessionAccessor session = (MinecraftSessionAccessor) mc;
        FriendsAccessor friends = (FriendsAccessor) mc;

        // The two optional fields of the new User are left empty.
        User newUser = new User(username, uuid, token, Optional.empty(), Optional.empty());
        // The authentication service uses the game's own proxy, so its requests follow the same
        // proxy settings as the rest of the client.
        YggdrasilAuthenticationService auth = new YggdrasilAuthenticationService(mc.getProxy());
        UserApiService userApiService = auth.createUserApiService(token);
        FriendsService friendsService = auth.createFriendsService(token);

        // Captured before the new telemetry manager is installed, so the old one can still be
        // closed at the end.
        ClientTelemetryManager oldTelemetry = mc.getTelemetryManager();

        session.amethyst$setUser(newUser);
        session.amethyst$setProfileFuture(CompletableFuture.supplyAsync(
            () -> mc.services().sessionService().fetchProfile(uuid, true),
                Util.nonCriticalIoPool()));
        session.amethyst$setUserApiService(userApiService);
        // A failed property fetch falls back to the offline properties instead of completing the
        // future exceptionally.
        session.amethyst$setUserPropertiesFuture(CompletableFuture.supplyAsync(() -> {
            try {
                return userApiService.fetchProperties();
            } catch (AuthenticationException e) {
                logger.error("Failed to fetch user properties", e);
                return UserApiService.OFFLINE_PROPERTIES;
            }
        }, Util.nonCriticalIoPool()));

        // The old friend list handler is closed before it is replaced, so it stops running with
        // the previous token.
        friends.amethyst$getFriendListHandler().close();
        RemoteFriendListUpdateHandler friendHandler = new RemoteFriendListUpdateHandler(friendsService, mc);
        friends.amethyst$setFriendListHandler(friendHandler);

        PlayerSocialManager socialManager = new PlayerSocialManager(mc, userApiService, friendsService, friendHandler);
        session.amethyst$setPlayerSocialManager(socialManager);
        // The new handler is only started when the social manager reports the friend list as
        // enabled.
        if (socialManager.isFriendListEnabled()) {
            friendHandler.start();
        }

        session.amethyst$setProfileKeyPairManager(ProfileKeyPairManager.create(userApiService, newUser,
            mc.gameDirectory.toPath()));
        session.amethyst$setReportingContext(ReportingContext.create(ReportEnvironment.local(), userApiService));

        session.amethyst$setTelemetryManager(new ClientTelemetryManager(mc, userApiService, newUser));
        // The new manager is installed first and the old one closed afterwards, so the client
        // never holds a closed telemetry manager.
        oldTelemetry.close();

        logger.info("Switched account to {}", username);
    }
}
