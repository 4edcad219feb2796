package com.jallazo.inblue.sdk.serverManager.pushmanager;

/**
 * Push asking the app to deploy the TA, with the platform's token.
 */
public class DeploymentRequest {

    private final String token;

    DeploymentRequest(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
