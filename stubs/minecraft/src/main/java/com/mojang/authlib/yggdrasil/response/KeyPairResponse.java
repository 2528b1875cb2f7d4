package com.mojang.authlib.yggdrasil.response;

/** Stand-in for authlib's KeyPairResponse: a chat key pair, the service's signature of its public key, and its expiry. */
public record KeyPairResponse(java.security.KeyPair keyPair, byte[] publicKeySignature, java.time.Instant expiresAt,
                              java.time.Instant refreshedAfter) {
}
