package com.mojang.authlib.minecraft;

/** Stand-in for authlib's MinecraftSessionService: looks up profiles by id. */
public interface MinecraftSessionService {
    /** The profile, or null when the service knows no such player. */
    com.mojang.authlib.yggdrasil.ProfileResult fetchProfile(java.util.UUID profileId, boolean requireSecure);
}
