package com.mojang.authlib.minecraft;

/** Stand-in for authlib's UserApiService: the account's calls to the sign-in service. */
public interface UserApiService {
    /** The properties of an account the service cannot be asked about. */
    UserProperties OFFLINE_PROPERTIES = new UserProperties(java.util.Set.of());

    /** The account's flags (chat allowed, etc.). */
    record UserProperties(java.util.Set<String> flags) {
    }

    UserProperties fetchProperties() throws com.mojang.authlib.exceptions.AuthenticationException;

    /** The chat key pair the service issues for the account, null when it issues none (offline). */
    com.mojang.authlib.yggdrasil.response.KeyPairResponse getKeyPair();
}
