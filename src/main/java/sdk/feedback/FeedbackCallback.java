/*
 * Callback receiving voice UI preferences and start, cancel and failure notifications.
 */
package sdk.feedback;

public interface FeedbackCallback {
    void setPreferences(VoiceUiPreferences preferences);

    void onStart();

    void onCancel();

    void onFailure();
}
