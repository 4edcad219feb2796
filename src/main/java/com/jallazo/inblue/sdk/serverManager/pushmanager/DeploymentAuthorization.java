package com.jallazo.inblue.sdk.serverManager.pushmanager;

/**
 * Push carrying the user's consent to a TA deployment, with the platform's token.
 */
public class DeploymentAuthorization {

    private final String consent;
    private final String token;

    DeploymentAuthorization(String consent, String token) {
        this.consent = consent;
        this.token = token;
    }

    public String getConsent() {
        return consent;
    }

    public String getToken() {
        return token;
    }
}
