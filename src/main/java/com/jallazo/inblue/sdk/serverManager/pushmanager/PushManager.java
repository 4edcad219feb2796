package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.Context;

import io.reactivex.Observable;

/**
 * Point d'entrée des push : un seul PushBundleParser, dont les quatre flux sont offerts ensemble.
 */
public class PushManager {

    private final PushBundleParser parser = new PushBundleParser();

    /**
     * @return un Observable qui enregistre le récepteur puis émet chaque push parsé : DeploymentRequest,
     * DeploymentAuthorization, true (opération disponible) ou KeyAvailable.
     */
    public Observable<Object> startReceiving(Context context) {
        return parser.startReceiving(context).flatMap(p -> Observable.merge(p.getDeploymentRequests(),
                p.getAuthorizations(), p.getOperationAvailability(), p.getKeyAvailabilities()));
    }

    public void stopReceiving(Context context) {
        parser.stopReceiving(context);
    }
}
