/*
 * Answers false to all four RecognitionGuard checks, ignoring the session and any text, so it
 * never allows an add or a replace.
 */
package app.voice;

public class NoOpRecognitionGuard implements RecognitionGuard {

    @Override
    public boolean canAdd(VoiceSession session) {
        return false;
    }

    @Override
    public boolean canReplace(VoiceSession session) {
        return false;
    }

    @Override
    public boolean canAddText(VoiceSession session, String text) {
        return false;
    }

    @Override
    public boolean canReplaceText(VoiceSession session, String text) {
        return false;
    }
}
