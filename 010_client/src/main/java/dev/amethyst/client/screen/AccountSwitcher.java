/*
 * Replaces the running client's signed-in account with one described by a name, UUID and access
 * token, then rebuilds the session-bound services shown here from that token. It writes into the
 * client's private fields through two accessor casts on the Minecraft instance, so both accessors
 * must be applied to Minecraft or the casts fail. Profile and user properties are fetched
 * asynchronously on the non-critical IO pool. The friend-list, social, key-pair, reporting and
 * telemetry objects are recreated synchronously from the new user API service.
 */
package dev.amethyst.client.screen;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.services.FriendsService;
import com.mojang.authlib.services.MinecraftServicesDiscoveryService;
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

	private AccountSwitcher() {}

	public static void switchAccount(String username, UUID uuid, String accessToken) {
		Minecraft minecraft = Minecraft.getInstance();
		MinecraftSessionAccessor session = (MinecraftSessionAccessor) minecraft;
		FriendsAccessor friends = (FriendsAccessor) minecraft;
		// Both optional User fields are left empty, so the new user carries only name, UUID and
		// token.
		User user = new User(username, uuid, accessToken, Optional.empty(), Optional.empty());
		// The user API service and the friends service both come from this one discovery instance,
		// which uses the client's proxy and the new token.
		MinecraftServicesDiscoveryService services = MinecraftServicesDiscoveryService.create(minecraft.getProxy(), true);
		UserApiService userApiService = services.createUserApiService(accessToken);
		FriendsService friendsService = services.createFriendsService(accessToken);
		// Captured before the telemetry setter runs, so the old manager can still be closed at the
		// end, after its replacement is installed.
		ClientTelemetryManager oldTelemetryManager = minecraft.getTelemetryManager();

		session.amethyst$setUser(user);
		// The profile future starts running immediately; callers reading it early may block until
		// the session service answers.
		session.amethyst$setProfileFuture(
			CompletableFuture.supplyAsync(() -> minecraft.services().sessionService().fetchProfile(uuid, true), Util.nonCriticalIoPool())
		);
		session.amethyst$setUserApiService(userApiService);
		// On AuthenticationException the future still completes normally, with OFFLINE_PROPERTIES,
		// so readers of this future never see that failure as an exceptional completion.
		session.amethyst$setUserPropertiesFuture(
			CompletableFuture.supplyAsync(() -> {
				try {
					return userApiService.fetchProperties();
				} catch (AuthenticationException e) {
					logger.error("Failed to fetch user properties", e);
					return UserApiService.OFFLINE_PROPERTIES;
				}
			}, Util.nonCriticalIoPool())
		);

		RemoteFriendListUpdateHandler oldFriendListHandler = friends.amethyst$getFriendListHandler();
		// The old handler is closed before its replacement is built, so the two never run
		// together.
		oldFriendListHandler.close();
		RemoteFriendListUpdateHandler friendListHandler = new RemoteFriendListUpdateHandler(friendsService, minecraft);
		friends.amethyst$setFriendListHandler(friendListHandler);

		PlayerSocialManager playerSocialManager = new PlayerSocialManager(minecraft, userApiService, friendsService, friendListHandler);
		session.amethyst$setPlayerSocialManager(playerSocialManager);
		// The new handler is started only when the social manager reports the friend list as
		// enabled; otherwise it is installed but left idle.
		if (playerSocialManager.isFriendListEnabled()) {
			friendListHandler.start();
		}

		// The key-pair manager is built from the new user and the game directory, so keys follow
		// the switched account.
		session.amethyst$setProfileKeyPairManager(ProfileKeyPairManager.create(userApiService, user, minecraft.gameDirectory.toPath()));
		session.amethyst$setReportingContext(ReportingContext.create(ReportEnvironment.local(), userApiService));
		session.amethyst$setTelemetryManager(new ClientTelemetryManager(minecraft, userApiService, user));
		oldTelemetryManager.close();

		logger.info("Switched account to {}", username);
	}
}
