// Stand-in for the push platform SDK's client (push.PushClient, from the maker's push SDK that no
// registry serves). Push delivery is not rebuilt: the device token is only the one the messaging
// service hands over (onNewToken -> updateToken), kept as this device's consumer URI; topic subscriptions
// are only kept in memory, so the app's settings screens read back what they set. Every call
// reports success at once.
package push;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import callback.UpdateTokenCallback;
import jp.co.weltalin.pushpf.util.PushException;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class PushClient {
    private static final PushClient instance = new PushClient();

    private PushConfig config;
    private String accessToken;
    private String userType;
    private String guid;
    private String token;
    private final Set<String> topics = new LinkedHashSet<>();

    private PushClient() {
    }

    public static PushClient getInstance() {
        return instance;
    }

    public void init(Context context, PushConfig config) {
        this.config = config;
    }

    public PushConfig getConfig() {
        return config;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /** The device token handed over through updateToken, if any. */
    public String getToken() {
        return token;
    }

    /** The push platform's address of this device: its device token. */
    public String getConsumerUri() {
        return getToken();
    }

    /** No token is ever unregistered. */
    public boolean isTokenUnregistered(String token) {
        return false;
    }

    /** Registers a device token with the push platform: kept as this device's address. */
    public void updateToken(String token, UpdateTokenCallback callback) {
        this.token = token;
        callback.onComplete(null);
    }

    public void registerCallback(UpdateTokenCallback callback) {
    }

    public void unregisterCallback(UpdateTokenCallback callback) {
    }

    public void subscribeTopics(Set<String> topics, boolean replace, UpdateTokenCallback callback) {
        this.topics.addAll(topics);
        callback.onComplete(null);
    }

    public void unsubscribeTopics(Set<String> topics, UpdateTokenCallback callback) {
        this.topics.removeAll(topics);
        callback.onComplete(null);
    }

    public void requestTopicStatus(Function2<Map<String, Boolean>, PushException, Unit> callback) {
        Map<String, Boolean> status = new LinkedHashMap<>();
        for (String topic : topics) {
            status.put(topic, true);
        }
        callback.invoke(status, null);
    }
}
