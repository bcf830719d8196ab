/*
 * Four yes-or-no checks on a voice session, two of which also take a text.
 */
package app.voice;

public interface RecognitionGuard {
    boolean canAddText(VoiceSession voiceSession, String str);

    boolean canReplaceText(VoiceSession voiceSession, String str);

    boolean canAdd(VoiceSession voiceSession);

    boolean canReplace(VoiceSession voiceSession);
}
