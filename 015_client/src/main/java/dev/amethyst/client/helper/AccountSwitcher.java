/*
 * Replaces the running client's login session with a new name, UUID and access token by writing
 * new objects into the client through the MinecraftSessionAccessor setters. One static method
 * builds the session and a UserApiService from the token. It then installs the user, a profile
 * lookup and a properties lookup that both run off the calling thread, and the social, key-pair,
 * reporting and telemetry objects built from that service. Only after all of that does it close
 * the class_6628 it replaced.
 */
package dev.amethyst.client.helper;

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

    public static void switchAccount(String nick, UUID id, String accessToken) {
        class_310 client = class_310.method_1551();
        MinecraftSessionAccessor mixin = (MinecraftSessionAccessor) (Object) client;
        class_320 session = new class_320(nick, id, accessToken, Optional.empty(), Optional.empty());
        // One UserApiService is built from the new token and shared by every object set below, so
        // they all act under the same account.
        UserApiService userApiService = new YggdrasilAuthenticationService(client.method_1487()).createUserApiService(accessToken);

        class_6628 oldManager = client.method_47601();
        mixin.amethyst$setUser(session);
        // The profile fetch for the new UUID runs on the executor from class_156.method_55473, so
        // switching does not wait on it.
        mixin.amethyst$setProfileFuture(CompletableFuture.supplyAsync(() -> client.method_73361().comp_837().fetchProfile(id, true), class_156.method_55473()));
        mixin.amethyst$setUserApiService(userApiService);
        mixin.amethyst$setUserPropertiesFuture(CompletableFuture.supplyAsync(() -> {
            try {
                return userApiService.fetchProperties();
            } catch (AuthenticationException authenticationException) {
                LOGGER.error("Failed to fetch user properties", authenticationException);
                // An AuthenticationException is logged and becomes OFFLINE_PROPERTIES, so the
                // properties future completes with a value instead of failing.
                return UserApiService.OFFLINE_PROPERTIES;
            }
        }, class_156.method_55473()));
        mixin.amethyst$setPlayerSocialManager(new class_5520(client, userApiService));
        mixin.amethyst$setProfileKeyPairManager(class_7853.method_46532(userApiService, session, client.field_1697.toPath()));
        mixin.amethyst$setReportingContext(class_7574.method_44599(class_7569.method_44586(), userApiService));
        mixin.amethyst$setTelemetryManager(new class_6628(client, userApiService, session));
        // Closed last, after the setter has already swapped in the new class_6628.
        oldManager.close();

        LOGGER.info("Switched account to {}", nick);
    }
}
