package com.jallazo.inblue.sdk.serverManager.pushmanager;

/**
 * Push telling that a key is available, with the platform's token.
 */
public class KeyAvailable {

    private final String token;

    KeyAvailable(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
