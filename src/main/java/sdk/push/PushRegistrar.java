/*
 * Keeps this device's FCM token, called the consumer uri here, registered with the push platform
 * through a SubscriptionClient and saved in PushPreferences. updateConsumerUri and refresh
 * classify the stored state as initial, stale or current. Depending on the result, they register
 * from scratch, fetch a new token and send any change to the platform, or just hand the stored uri
 * to the client. unsubscribe removes the platform record, deletes the instance id and clears the
 * stored values. Every public operation holds lock, so they run one at a time.
 */
package sdk.push;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.concurrent.Executor;

import jp.co.weltalin.pushpf.util.PushException;

import push.config.PushConfig;
import push.subscription.SubscriptionClient;
import push.subscription.SubscriptionClientBuilder;
import push.util.DeviceIds;
import push.util.PushApiResponse;
import push.util.PushLog;

public class PushRegistrar {
    private static final String TAG = "b";
    /**
     * Held by the constructor, every registration step and the public methods; Java monitors are
     * reentrant, so nested private calls take it again without blocking.
     */
    private final Object lock = new Object();
    /**
     * Separate monitor for the token handshake, guarding fcmToken and tokenReady between the
     * waiting caller and the FCM listener.
     */
    private final Object tokenLock = new Object();
    private String fcmToken;
    /**
     * Token read just before the instance id was deleted; null until unregisterFcm has run.
     */
    private String lastToken;
    private boolean tokenReady;

    private SubscriptionClient subscriptionClient;
    private Context context;
    private FirebaseInstanceId instanceId;

    public PushRegistrar(Context context, PushConfig config) throws PushException {
        synchronized (lock) {
            if (context == null) {
                //throw exception : context is null
                PushLog.error(TAG, "Context must not be null.");
                throw new PushException("Context must not be null.");
            }

            this.subscriptionClient = SubscriptionClientBuilder.create(context, config);

            if (this.subscriptionClient == null) {
                //throw exception : SubscriptionClient build failed.
                throw new PushException("SubscriptionClient failed to build. Please check PushConfig.");
            }

            //initialize
            this.context = context;
            // Seeds the client with the stored uri, which is an empty string when nothing is
            // stored yet.
            this.subscriptionClient.setConsumerUri(getConsumerUri());
            this.instanceId = FirebaseInstanceId.getInstance();
        }
    }

    /**
     * Blocks until the FCM task completes, then returns its token or throws PushException. The
     * listener runs on the thread that completes the task, not the main thread, so a main-thread
     * call that waits for lock meanwhile cannot keep the token from arriving.
     */
    private String getTokenFromFcm() throws PushException {
        synchronized (lock) {
            //fcm.getToken
            PushLog.verbose(TAG, "getTokenFromFcm started.");

            synchronized (tokenLock) {
                // Clears the previous result so that a stale token cannot end this wait.
                fcmToken = null;
                tokenReady = false;
            }

            instanceId.getInstanceId().addOnCompleteListener(
                    new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            command.run();
                        }
                    },
                    new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            synchronized (tokenLock) {
                                try {
                                    // A failed task leaves fcmToken null. getResult can also
                                    // throw; the exception is caught, so tokenReady is still set
                                    // and the waiter always wakes.
                                    if (!task.isSuccessful()) {
                                        PushLog.warn(TAG, "FCM Error: getToken on listener failed.");
                                    } else {
                                        fcmToken = task.getResult().getToken();
                                    }
                                } catch (Exception e) {
                                    PushLog.warn(TAG, "FCM Error: getToken throws unhandled exception: " + e.getMessage());
                                }
                                tokenReady = true;
                                // notify is enough because only the thread holding lock can be
                                // waiting here.
                                tokenLock.notify();
                            }
                        }
                    }
            );

            try {
                synchronized (tokenLock) {
                    while (!tokenReady) {
                        // wait releases only tokenLock, which lets the listener enter and set
                        // tokenReady while lock stays held.
                        tokenLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // After an interrupt the token may still be null, which leads to the PushException
                // below.
                PushLog.warn(TAG, "getToken Interrupted: " + e.getMessage());
            }

            if (fcmToken == null) {
                //throw exception : getToken failed
                PushLog.warn(TAG, "FCM Error: getToken failed");
                throw new PushException("fcm.getToken failed");
            }

            PushLog.debug(TAG, "Device registered, registration ID=" + fcmToken);
            PushLog.info(TAG, "getTokenFromFcm finished.");

            return fcmToken;
        }
    }

    /**
     * Result of checkRegistrationStatus, which selects the branch taken in updateConsumerUri.
     */
    private enum RegistrationStatus {
        GET_TOKEN_STATUS,
        INIT_START_STATUS,
        UPDATE_STATUS
    }

    /**
     * Checks run in order and the first match wins: missing registration, changed app version,
     * changed device id, then age of the last access.
     */
    private RegistrationStatus checkRegistrationStatus() {
        synchronized (lock) {
            // getRegVersion gives Integer.MIN_VALUE when no version was saved, so a device that
            // was never registered fails the negative check.
            Integer regVersion = PushPreferences.getRegVersion(context);
            String consumerUri = getConsumerUri();

            //check registration is initialized
            if (regVersion < 0 || consumerUri.equals("")) {
                PushLog.verbose(TAG, "Registration ID initialized.");
                return RegistrationStatus.INIT_START_STATUS;
            }

            //check app version if version number has changed
            if (!PushPreferences.getRegVersion(context).equals(DeviceIds.getAppVersion(context))) {
                PushLog.verbose(TAG, "App version changed.");
                return RegistrationStatus.UPDATE_STATUS;
            }

            //check device id
            if (!PushPreferences.getDeviceId(context).equals(DeviceIds.getAndroidDeviceId(context))) {
                PushLog.verbose(TAG, "Android Device Id changed.");
                return RegistrationStatus.UPDATE_STATUS;
            }

            //check last access date is over 24 hours
            long currentTime = System.currentTimeMillis();
            long previousAccessTime = PushPreferences.getAccessTime(context);
            PushLog.debug(TAG, "currentTime: " + currentTime + "; previousAccessTime:" + previousAccessTime);

            // 86400000 ms is 24 hours. With a previous time of 1,000,000, an update is due once
            // the clock passes 87,400,000. A stored 0 means no access was ever recorded.
            if (currentTime > previousAccessTime + 86400000L
                    || previousAccessTime == 0) {
                PushLog.verbose(TAG, "Access time expire.");
                return RegistrationStatus.UPDATE_STATUS;
            }

            //version up is not set
            PushLog.verbose(TAG, "Registration ID successfully fetched. No need to update.");
            return RegistrationStatus.GET_TOKEN_STATUS;
        }
    }

    /**
     * Fetches a token and saves it with the current app version, device id and access time; if the
     * fetch throws, nothing is saved.
     */
    private void registerFcm() throws PushException {
        synchronized (lock) {
            PushLog.verbose(TAG, "registerFcm started.");

            //get consumeruri(registrationid) from fcm
            String consumerUri = getTokenFromFcm();

            //InstanceId.getToken succeeded.
            //save consumeruri
            subscriptionClient.setConsumerUri(consumerUri);
            // These four values are what checkRegistrationStatus compares on the next update.
            PushPreferences.setConsumerUri(context, consumerUri);
            PushPreferences.saveRegVersion(context);
            PushPreferences.saveDeviceId(context);
            PushPreferences.setAccessTime(context, System.currentTimeMillis());

            PushLog.info(TAG, "registerFcm finished.");
        }
    }

    private void unregisterFcm() throws PushException {
        synchronized (lock) {
            try {
                // The token is recorded before deletion so isSameAsLastToken can recognise it
                // later; a PushException from the fetch is not caught here and passes to the
                // caller.
                lastToken = getTokenFromFcm();
                // deleteInstanceId blocks and reports failure as IOException, which is wrapped in
                // a PushException below.
                instanceId.deleteInstanceId();
            } catch (IOException e) {
                //IID.delete failed
                PushLog.warn(TAG, "FCM Unregister Error: " + e.getMessage());
                throw new PushException(e);
            }
            PushLog.verbose(TAG, "RegistrationID has been unregistered.");
        }
    }

    /**
     * Compares a new FCM token with the stored uri. With no stored uri, it falls back to full
     * registration. An unchanged token only renews the stored metadata. A changed token is sent to
     * the platform and then saved.
     */
    private void updateFcmAndPushPf() throws PushException {
        synchronized (lock) {
            //Get consumeruri from preferences.
            PushLog.verbose(TAG, "updateFcmAndPushPF started.");

            String previousConsumerUri = getConsumerUri();
            String consumerUri;

            if (previousConsumerUri.isEmpty()) {
                //run initialized flow
                PushLog.info(TAG, "Preference is empty. UpdateToken on PushPF skipped. registerFcm will be called.");
                registerFcm();
                return;
            } else {
                //get consumeruri(registrationid) from fcm
                consumerUri = getTokenFromFcm();

                if (consumerUri.equals(previousConsumerUri)) {
                    //PushPF update skipped.
                    //save consumeruri
                    PushLog.verbose(TAG, "Consumeruri has not changed. UpdateToken on PushPF skipped.");
                    subscriptionClient.setConsumerUri(getConsumerUri());
                    PushPreferences.saveRegVersion(context);
                    PushPreferences.saveDeviceId(context);
                    PushPreferences.setAccessTime(context, System.currentTimeMillis());
                    return;
                }

                PushLog.info(TAG, "Consumeruri successfully updated on FCM.");
            }

            try {
                //send consumeruri to PushPF
                //send previousConsumerUri to sign Authorization Header for update
                subscriptionClient.changeConsumerUri(consumerUri, previousConsumerUri);
                PushLog.info(TAG, "Consumeruri has been updated on PushPF.");
            } catch (PushException e) {
                // A failure that carries no platform response is wrapped and rethrown.
                PushApiResponse response = e.response;
                if (response == null) {
                    PushLog.error(TAG, "UpdateToken failed: " + e.getMessage());
                    throw new PushException(e);
                }

                // The three codes logged below fall through to saving the new uri as if the update
                // had succeeded; any other code throws before preferences change.
                switch (response.code) {
                    case -1005:
                        PushLog.info(TAG, "InvalidArgsError from PushPF.");
                        break;
                    case -1006:
                        PushLog.info(TAG, "Record already exists in PushPF.");
                        break;
                    case -1009:
                        PushLog.info(TAG, "No record exists in PushPF.");
                        break;
                    default:
                        //PushPF updateToken failed
                        PushLog.error(TAG, "PushPF updateToken error. Failed to register consumeruri.");
                        throw new PushException(e);
                }
            }

            //PushPF update success
            //save consumeruri
            subscriptionClient.setConsumerUri(consumerUri);
            // Saved only after the platform step, so a thrown error leaves the previous uri stored
            // for the next attempt.
            PushPreferences.setConsumerUri(context, consumerUri);
            PushPreferences.saveRegVersion(context);
            PushPreferences.saveDeviceId(context);
            PushPreferences.setAccessTime(context, System.currentTimeMillis());
            PushLog.info(TAG, "updateFcmAndPushPF finished.");
        }
    }

    //Prefs --- get
    public String getConsumerUri() {
        synchronized (lock) {
            // Yields an empty string when no uri is stored.
            return PushPreferences.getConsumerUri(context);
        }
    }

    public boolean isSameAsLastToken(String token) {
        synchronized (lock) {
            // A null token counts as a match. Otherwise the token must equal the one recorded by
            // the last unregisterFcm, and no non-null token matches before that has run.
            return token == null || token.equals(lastToken);
        }
    }

    public void unsubscribe() throws PushException {
        synchronized (lock) {
            //check Google Play Services is available
            if (!DeviceIds.isPlayServicesAvailable(context)) {
                //no Google Play Services available.
                //throw exception
                PushLog.warn(TAG, "Google play services is not available.");
                throw new PushException("Google play services is not available.");
            }

            //check consumeruri exists in preferences.
            String previousConsumerUri = getConsumerUri();
            // With no stored uri, there is no platform record to remove, so only the client and
            // the local values are reset.
            if (previousConsumerUri.equals("")) {
                //preference is empty. consumeruri has been already deleted.
                subscriptionClient.setConsumerUri("");

                PushPreferences.clearConsumerUri(context);
                PushPreferences.clearDeviceId(context);
                PushPreferences.clearRegVersion(context);
                PushPreferences.clearAccessTime(context);
                PushLog.info(TAG, "Consumeruri and DeviceId successfully unregistered from Preference.");
                return;
            }

            try {
                // The platform record is removed first. If that fails with any code other than the
                // tolerated one, the instance id and stored values stay intact.
                subscriptionClient.unsubscribe(null);
                PushLog.info(TAG, "PushPF unsubscription succeeded.");
            } catch (PushException e) {
                PushApiResponse response = e.response;
                if (response == null) {
                    PushLog.error(TAG, "PushPF unsubscription request failed: " + e.getMessage());
                    throw new PushException(e);
                }

                switch (response.code) {
                    case -1009:
                        PushLog.info(TAG, "No record exists in PushPF.");
                        break;
                    default:
                        PushLog.error(TAG, "PushPF unsubscription failed: " + e.getMessage());
                        throw new PushException(e);
                }
            }

            //Delete installation id
            unregisterFcm();

            //PushPF unsubscribe success
            //save consumeruri
            subscriptionClient.setConsumerUri("");

            // Local values are cleared only after unregisterFcm succeeds; if it throws, they stay
            // in place.
            PushPreferences.clearConsumerUri(context);
            PushPreferences.clearDeviceId(context);
            PushPreferences.clearRegVersion(context);
            PushPreferences.clearAccessTime(context);
            PushLog.info(TAG, "Consumeruri and DeviceId successfully unregistered from Preference.");
        }
    }

    /**
     * The argument is only compared, never stored; any uri that gets saved comes from FCM.
     */
    public void updateConsumerUri(String consumerUri) throws PushException {
        synchronized (lock) {
            //check Google Play Services is available
            if (!DeviceIds.isPlayServicesAvailable(context)) {
                //no Google Play Services available.
                //throw exception
                PushLog.warn(TAG, "Google play services is not available.");
                throw new PushException("Google play services is not available.");
            }

            //Do nothing if consumerUri holds the same value as before.
            String previousConsumerUri = getConsumerUri();
            // refresh passes null, which never equals the stored string, so that path always
            // reaches the status check.
            if (previousConsumerUri.equals(consumerUri)) {
                PushLog.verbose(TAG, "Consumeruri has not changed. updateConsumeruri skipped.");
                return;
            }

            //check registration status
            switch (checkRegistrationStatus()) {
                case INIT_START_STATUS:
                    //(re)register
                    unregisterFcm();
                    registerFcm();
                    break;
                case UPDATE_STATUS:
                    //update stored consumeruri
                    updateFcmAndPushPf();
                    break;
                case GET_TOKEN_STATUS:
                    //pass the stored consumeruri to the subscription client
                    subscriptionClient.setConsumerUri(getConsumerUri());
                    break;
            }
        }
    }

    /**
     * Get the instance of {@link SubscriptionClient}.
     * @return {@link SubscriptionClient}
     */
    public SubscriptionClient getSubscriptionClient() {
        // Not guarded by lock; the field is assigned only in the constructor.
        return subscriptionClient;
    }

    public void refresh() throws PushException {
        // Null never equals the stored uri, so the registration status is always checked.
        updateConsumerUri(null);
    }

}
