/*
 * Wraps a FeedbackPlayer and uses VoiceUiConfig to decide whether each sound or vibration plays.
 * configureSounds copies the four jingle resource ids into the player. It must run before the
 * first play call, because the player loads sounds only once, when its sound pool is first
 * created. Sound methods check isShowProgress and vibration methods check isCancelable, each read
 * at call time. release frees the player's pool and executor.
 */
package sdk.feedback;

import android.content.Context;

import app.voice.VoiceUiConfig;

public class FeedbackController {
    private final FeedbackPlayer feedback;

    private final VoiceUiConfig settings;

    public FeedbackController(Context context, VoiceUiConfig settings) {
        this(settings, new FeedbackPlayer(context));
    }

    /**
     * Package-private so that a prepared player can be passed in instead of one built from a
     * Context.
     */
    FeedbackController(VoiceUiConfig settings, FeedbackPlayer feedback) {
        this.settings = settings;
        this.feedback = feedback;
    }

    public void release() {
        feedback.release();
    }

    public void configureSounds() {
        feedback.setStartSoundRes(settings.getStartJingleRes());
        feedback.setSuccessSoundRes(settings.getSuccessJingleRes());
        feedback.setCancelSoundRes(settings.getCancelJingleRes());
        feedback.setFailureSoundRes(settings.getErrorJingleRes());
    }

    public void playStartSound() {
        if (settings.isShowProgress()) {
            feedback.playStart();
        }
    }

    public void playSuccessSound() {
        if (settings.isShowProgress()) {
            feedback.playSuccess();
        }
    }

    public void playFailureSound() {
        if (settings.isShowProgress()) {
            feedback.playFailure();
        }
    }

    public void playCancelSound() {
        if (settings.isShowProgress()) {
            feedback.playCancel();
        }
    }

    public void vibrateStart() {
        if (settings.isCancelable()) {
            feedback.vibrateStart();
        }
    }

    public void vibrateSuccess() {
        if (settings.isCancelable()) {
            feedback.vibrateSuccess();
        }
    }

    public void vibrateFailure() {
        if (settings.isCancelable()) {
            feedback.vibrateFailure();
        }
    }

    public void vibrateCancel() {
        if (settings.isCancelable()) {
            feedback.vibrateCancel();
        }
    }
}
