/*
 * Ten callbacks with no arguments and no result; NoOpUiListener implements each of them with an
 * empty body.
 */
package app.voice;

/**
 * 音声入力画面の操作に関するリスナ
 */
public interface UiListener {
    void onReset();

    void onBeatingClick();

    void onBackPressed();

    void onKeyboardClick();

    void onHelpClick();

    void onCloseClick();

    void onSettingsClick();

    void onStartClick();

    void onShown();

    void onDismiss();
}
