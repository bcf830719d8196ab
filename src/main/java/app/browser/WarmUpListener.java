package app.browser;

import java.util.EventListener;

/**
 * ChromeCustomTabsの初期化が終了したことを通知するリスナー.
 * 
 */
public interface WarmUpListener extends EventListener {

    /**
     * ChromeCustomTabsの初期化に成功したときに呼ばれる。
     */
    public void onWarmUpSucceeded();

    /**
     * ChromeCustomTabsの初期化に失敗したときに呼ばれる。
     */
    public void onWarmUpFailed();
}
