/*
 * Implements FeedbackCallback with empty bodies, so the preferences and the start, cancel and
 * failure events are accepted and ignored.
 */
package sdk.feedback;

/**
 * 何もしない動作ログ送信
 */
public class NoOpFeedbackCallback implements FeedbackCallback {
    @Override
    public void setPreferences(VoiceUiPreferences preferences) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFailure() {
    }
}
