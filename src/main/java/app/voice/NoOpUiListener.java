/*
 * Implements each of UiListener's ten callbacks with an empty body, so it can be passed where a
 * UiListener is required and every call returns without any effect.
 */
package app.voice;

/**
 * 何もしない操作リスナ
 */
class NoOpUiListener implements UiListener {
    @Override
    public void onReset() {
    }

    @Override
    public void onBeatingClick() {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onKeyboardClick() {
    }

    @Override
    public void onHelpClick() {
    }

    @Override
    public void onCloseClick() {
    }

    @Override
    public void onSettingsClick() {
    }

    @Override
    public void onStartClick() {
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onDismiss() {
    }
}
