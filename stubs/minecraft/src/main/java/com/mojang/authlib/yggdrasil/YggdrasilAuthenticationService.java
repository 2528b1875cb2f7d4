package com.mojang.authlib.yggdrasil;

/** Stand-in for authlib's YggdrasilAuthenticationService: builds the per-account service for a token. */
public class YggdrasilAuthenticationService {
    public final java.net.Proxy proxy;

    public YggdrasilAuthenticationService(java.net.Proxy proxy) {
        this.proxy = proxy;
    }

    public com.mojang.authlib.minecraft.UserApiService createUserApiService(String accessToken) {
        return new YggdrasilUserApiService(accessToken);
    }
}
