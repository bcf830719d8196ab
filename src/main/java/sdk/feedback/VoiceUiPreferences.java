/*
 * Stores one boolean in the private preference file pref_voice_ui under the key LOG_STORE, read as
 * true when unset; the getter and setter both use that key.
 */
package sdk.feedback;

import android.content.Context;
import android.content.SharedPreferences;

public class VoiceUiPreferences {
    private final SharedPreferences prefs;

    public VoiceUiPreferences(Context context) {
        this(context.getSharedPreferences("pref_voice_ui", Context.MODE_PRIVATE));
    }

    public VoiceUiPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean isVoiceUiEnabled() {
        return prefs.getBoolean(PreferenceKey.logStoreKey.name, PreferenceKey.logStoreKey.defaultValue);
    }

    public void setVoiceUiEnabled(boolean logStore) {
        // apply writes to disk in the background, but the next read sees the new value at once.
        prefs.edit().putBoolean(PreferenceKey.logStoreKey.name, logStore).apply();
    }

    /**
     * Pairs a stored key name with the default returned when that key is absent.
     */
    private static class PreferenceKey<T> {
        private static final PreferenceKey<Boolean> logStoreKey = new PreferenceKey<>("LOG_STORE", true);

        private final String name;
        private final T defaultValue;

        private PreferenceKey(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }
    }
}
