package com.mojang.authlib.yggdrasil;

/** Stand-in for authlib's ProfileResult: a profile the session service returned. */
public record ProfileResult(com.mojang.authlib.GameProfile profile) {
}
