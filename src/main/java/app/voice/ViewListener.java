/*
 * Five argument-free callbacks: open, close, retry, settings and dismiss.
 */
package app.voice;

public interface ViewListener {
    void onOpen();

    void onClose();

    void onRetry();

    void onSettings();

    void onDismiss();
}
