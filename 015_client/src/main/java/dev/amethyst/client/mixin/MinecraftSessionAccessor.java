/*
 * Setter accessors let other code replace eight fields of class_310, ranging from the class_320
 * user and profile futures to the social, key-pair, reporting and telemetry managers. Each setter
 * writes straight into its field; nothing else on the client is changed along with it.
 */
package dev.amethyst.client.mixin;

import com.mojang.authlib.minecraft.UserApiService;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_5520;
import net.minecraft.class_6628;
import net.minecraft.class_7574;
import net.minecraft.class_7853;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setters for the session-related fields that Minecraft holds
 */
@Mixin(class_310.class)
public interface MinecraftSessionAccessor {
    @Mutable
    @Accessor("field_1726")
    void amethyst$setUser(class_320 user);

    @Mutable
    @Accessor("field_45899")
    void amethyst$setProfileFuture(CompletableFuture<?> profileFuture);

    @Mutable
    @Accessor("field_26902")
    void amethyst$setUserApiService(UserApiService userApiService);

    @Mutable
    @Accessor("field_47680")
    void amethyst$setUserPropertiesFuture(CompletableFuture<?> userPropertiesFuture);

    @Mutable
    @Accessor("field_26842")
    void amethyst$setPlayerSocialManager(class_5520 playerSocialManager);

    @Mutable
    @Accessor("field_39068")
    void amethyst$setProfileKeyPairManager(class_7853 profileKeyPairManager);

    @Accessor("field_39492")
    void amethyst$setReportingContext(class_7574 reportingContext);

    @Mutable
    @Accessor("field_41331")
    void amethyst$setTelemetryManager(class_6628 telemetryManager);
}
