/*
 * Gives ViewListener's onOpen, onClose, onRetry, onSettings and onDismiss empty bodies, so calling
 * them has no effect.
 */
package app.voice;

/**
 * 何もしない表示リスナ
 */
class NoOpViewListener implements ViewListener {
    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onSettings() {
    }

    @Override
    public void onDismiss() {
    }
}
