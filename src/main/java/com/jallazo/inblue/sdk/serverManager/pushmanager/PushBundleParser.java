/*
 * Receives push payloads sent as local broadcasts, sorts each by its action type and republishes
 * the extracted fields on one of four Rx streams. Subscribing to the Observable from
 * startReceiving registers the receiver. After that, each "incomingMessage" broadcast flows from
 * pushReceiver through dispatchBundle to a handler that checks the required keys and calls onNext
 * on the matching subject. Callers reach those subjects through the getters, and as
 * PublishSubjects they deliver only messages that arrive after a subscriber joins. stopReceiving
 * unregisters the receiver and clears the flag, so a later subscription registers it again.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.Callable;

/**
 * Recevoir le bundle push, parsé la bundle, transférer son contenu dans l'observable
 */
class PushBundleParser {

    private static final String TAG = "IBL/InBlue.PushManager.BundleParser";

    /**
     * Key whose string value selects the handler in dispatchBundle; the next four constants are
     * the values it recognises.
     */
    private static final String ACTION_TYPE_KEY = "action_type";
    private static final String ACTION_DEPLOYMENT_REQUEST = "ta_deployment_request";
    private static final String ACTION_DEPLOYMENT_AUTHORIZATION = "ta_deployment_authorization";
    private static final String ACTION_OPERATION_AVAILABLE = "ta_operation_available";
    private static final String ACTION_KEY_AVAILABLE = "key_available";
    private static final String KEY_TA_DATA = "ta_data";
    private static final String KEY_CONSENT = "ta_consent";
    private static final String KEY_PLATFORM_TOKEN = "platform_token";

    /**
     * Guards against registering pushReceiver twice; set in startReceiving and cleared in
     * stopReceiving.
     */
    private boolean receiverRegistered = false;

    /**
     * Builds a log line of every key and value. For example, action_type=key_available and
     * platform_token=abc give "Bundle{ action_type => key_available; platform_token => abc;
     * }Bundle", with keys in the bundle's key-set order.
     */
    private static String bundleToString(Bundle data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Bundle{");
        for (String key : data.keySet()) {
            sb.append(" ").append(key).append(" => ").append(data.get(key)).append(";");
        }
        sb.append(" }Bundle");
        return sb.toString();
    }

    /**
     * La BroadcastReceiver reçoit la bundle du push quand elle arrive.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a "pushBundle" extra are logged and dropped rather than
            // dispatched.
            Bundle data = intent.getBundleExtra("pushBundle");
            if (data != null) {
                LogManager.d(TAG, "Push content: " + bundleToString(data));
                dispatchBundle(data);
            } else {
                LogManager.e(TAG, "No data in pushBundle intent!");
            }
        }
    };
    /**
     * Nothing in this class completes or errors these subjects, so subscriptions stay open until
     * disposed.
     */
    private PublishSubject<DeploymentRequest> deploymentRequestSubject = PublishSubject.create();
    private PublishSubject<DeploymentAuthorization> authorizationSubject = PublishSubject.create();
    private PublishSubject<Boolean> operationAvailableSubject = PublishSubject.create();
    private PublishSubject<KeyAvailable> keyAvailableSubject = PublishSubject.create();

    private void dispatchBundle(Bundle data) {
        String actionType = data.getString(ACTION_TYPE_KEY);
        // A missing action_type, or one matching no constant, drops the message with only a
        // warning, and no subject emits.
        if (actionType == null) {
            LogManager.w(TAG, "No action_type field in Push Message, ignoring it!");
            return;
        }

        switch (actionType) {
            case ACTION_DEPLOYMENT_REQUEST:
                handleDeploymentRequest(data);
                break;
            case ACTION_DEPLOYMENT_AUTHORIZATION:
                handleAuthorization(data);
                break;
            case ACTION_OPERATION_AVAILABLE:
                handleOperationAvailable(data);
                break;
            case ACTION_KEY_AVAILABLE:
                handleKeyAvailable(data);
                break;
            default:
                LogManager.w(TAG, "Unknown Action Type: " + actionType);
        }
    }

    private void handleKeyAvailable(Bundle data) {
        String token = data.getString(KEY_PLATFORM_TOKEN);
        if (token == null) {
            LogManager.e(TAG, "No token in Push Message");
            return;
        }
        KeyAvailable keyAvailable = new KeyAvailable(token);
        keyAvailableSubject.onNext(keyAvailable);
    }

    /**
     * Both token and consent are required, and the token is checked first, so a message lacking
     * both logs only the token error; the constructor takes consent before token.
     */
    private void handleAuthorization(Bundle data) {
        String token = data.getString(KEY_PLATFORM_TOKEN);
        if (token == null) {
            LogManager.e(TAG, "No token in Push Message");
            return;
        }
        String consent = data.getString(KEY_CONSENT);
        if (consent == null) {
            LogManager.e(TAG, "No Consent in Push Message");
            return;
        }
        DeploymentAuthorization deploymentAuthorization = new DeploymentAuthorization(consent, token);
        authorizationSubject.onNext(deploymentAuthorization);
    }

    /**
     * The bundle's contents are not read; any message of this type emits true.
     */
    private void handleOperationAvailable(Bundle data) {
        operationAvailableSubject.onNext(true);
    }

    private void handleDeploymentRequest(Bundle data) {
        String token = data.getString(KEY_PLATFORM_TOKEN);
        if (token == null) {
            LogManager.e(TAG, "No token in Push Message");
            return;
        }
        DeploymentRequest deploymentRequest = new DeploymentRequest(token);
        deploymentRequestSubject.onNext(deploymentRequest);
    }

    /**
     * @return un Observable qui enregistre le récepteur (une seule fois) puis émet ce parseur.
     */
    Observable<PushBundleParser> startReceiving(final Context context) {
        // defer runs the registration at subscription time, not when startReceiving is called, so
        // no receiver exists until someone subscribes. While the flag is set, later subscriptions
        // skip registration and just emit this parser.
        return Observable.defer(new Callable<ObservableSource<? extends PushBundleParser>>() {
            @Override
            public Observable<PushBundleParser> call() {
                if (!receiverRegistered) {
                    receiverRegistered = true;
                    LocalBroadcastManager.getInstance(context).registerReceiver(pushReceiver, new IntentFilter("incomingMessage"));
                }
                return Observable.just(PushBundleParser.this);
            }
        });
    }

    Observable<DeploymentRequest> getDeploymentRequests() {
        return deploymentRequestSubject;
    }

    /**
     * Resets the flag after unregistering so the next subscription to startReceiving registers the
     * receiver again; the subjects and their subscribers are left untouched.
     */
    void stopReceiving(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pushReceiver);
        receiverRegistered = false;
    }

    Observable<Boolean> getOperationAvailability() {
        return operationAvailableSubject;
    }

    Observable<DeploymentAuthorization> getAuthorizations() {
        return authorizationSubject;
    }

    Observable<KeyAvailable> getKeyAvailabilities() {
        return keyAvailableSubject;
    }
}
