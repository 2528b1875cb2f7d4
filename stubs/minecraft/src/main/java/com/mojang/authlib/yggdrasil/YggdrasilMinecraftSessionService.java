package com.mojang.authlib.yggdrasil;

/**
 * Stand-in for authlib's session service, the sign-in service's profile lookup: it answers from the
 * profiles put into {@link #profiles} (the host or a test fills it), null for anyone else.
 */
public class YggdrasilMinecraftSessionService implements com.mojang.authlib.minecraft.MinecraftSessionService {
    public final java.util.Map<java.util.UUID, com.mojang.authlib.GameProfile> profiles = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public ProfileResult fetchProfile(java.util.UUID profileId, boolean requireSecure) {
        com.mojang.authlib.GameProfile profile = profiles.get(profileId);
        return profile == null ? null : new ProfileResult(profile);
    }
}
