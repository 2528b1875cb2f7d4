/*
 * Replaces the client's session with one built from a username, UUID and access token, then
 * rebuilds each object the code ties to that session through the MinecraftSessionAccessor setters.
 * One authlib UserApiService made from the token is shared by the new social, key-pair, reporting
 * and telemetry objects. The profile and the user properties are both fetched asynchronously on
 * class_156.method_55473().
 */
package dev.amethyst.client.util;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;
import com.mojang.logging.LogUtils;

import dev.amethyst.client.mixin.MinecraftSessionAccessor;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_5520;
import net.minecraft.class_6628;
import net.minecraft.class_7569;
import net.minecraft.class_7574;
import net.minecraft.class_7853;

import org.slf4j.Logger;

public final class AccountSwitcher {
	private static final Logger LOGGER = LogUtils.getLogger();

	private AccountSwitcher() {
	}

	public static void switchAccount(String username, UUID id, String accessToken) {
		class_310 client = class_310.method_1551();
		MinecraftSessionAccessor accessor = (MinecraftSessionAccessor) client;
		class_320 newSession = new class_320(
				username,
				id,
				accessToken,
				Optional.empty(),
				Optional.empty());

		// Built before any setter runs, so if creating the service throws, the client still holds
		// the old session and services.
		UserApiService userApiService = new YggdrasilAuthenticationService(client.method_1487())
				.createUserApiService(accessToken);
		// Captured now because the setter below replaces it; it is closed only after its successor
		// has been installed.
		class_6628 oldTelemetryManager = client.method_47601();

		accessor.amethyst$setUser(newSession);
		accessor.amethyst$setProfileFuture(CompletableFuture.supplyAsync(
				() -> client.method_73361().comp_837().fetchProfile(id, true),
				class_156.method_55473()));
		accessor.amethyst$setUserApiService(userApiService);
		// An AuthenticationException is logged and mapped to OFFLINE_PROPERTIES, so the future
		// still completes with a value; other exceptions fail the future.
		accessor.amethyst$setUserPropertiesFuture(CompletableFuture.supplyAsync(
				() -> {
					try {
						return userApiService.fetchProperties();
					} catch (AuthenticationException exception) {
						LOGGER.error("Failed to fetch user properties", exception);
						return UserApiService.OFFLINE_PROPERTIES;
					}
				},
				class_156.method_55473()));
		accessor.amethyst$setPlayerSocialManager(new class_5520(client, userApiService));
		accessor.amethyst$setProfileKeyPairManager(
				class_7853.method_46532(userApiService, newSession, client.field_1697.toPath()));
		accessor.amethyst$setReportingContext(class_7574.method_44599(class_7569.method_44586(), userApiService));
		accessor.amethyst$setTelemetryManager(new class_6628(client, userApiService, newSession));
		oldTelemetryManager.close();
		LOGGER.info("Switched account to {}", username);
	}
}
