package com.mojang.authlib.exceptions;

/** Stand-in for authlib's AuthenticationException: a failed call to the sign-in service. */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
