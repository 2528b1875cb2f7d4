package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.response.KeyPairResponse;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;

/**
 * Stand-in for authlib's per-account service, the sign-in service's account side: a non-blank
 * token counts as signed in and gets a fresh RSA chat key pair, valid 48 hours, whose public key
 * (with its expiry) is signed by this process's own service key; a blank token is offline.
 */
public class YggdrasilUserApiService implements UserApiService {
    /** The stand-in service's signing key, made once per process. */
    private static KeyPair serviceKey;

    public final String accessToken;

    public YggdrasilUserApiService(String accessToken) {
        this.accessToken = accessToken;
    }

    private static synchronized KeyPair serviceKey() {
        if (serviceKey == null) serviceKey = newRsaKeyPair();
        return serviceKey;
    }

    private static KeyPair newRsaKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public UserProperties fetchProperties() throws AuthenticationException {
        if (accessToken == null || accessToken.isBlank()) throw new AuthenticationException("not signed in");
        return new UserProperties(Set.of("chat"));
    }

    @Override
    public KeyPairResponse getKeyPair() {
        if (accessToken == null || accessToken.isBlank()) return null;
        KeyPair keys = newRsaKeyPair();
        Instant expiresAt = Instant.now().plus(Duration.ofHours(48));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(serviceKey().getPrivate());
            signature.update((expiresAt.toEpochMilli() + ":").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            signature.update(keys.getPublic().getEncoded());
            return new KeyPairResponse(keys, signature.sign(), expiresAt, Instant.now().plus(Duration.ofHours(40)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
