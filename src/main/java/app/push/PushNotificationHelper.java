/*
 * Builds and posts notifications whose tap and dismiss actions lead back into this app.
 * setOpenIntent and setDeleteIntent must both be called before showNotification. The delete intent
 * gets the dismiss action, so clearing the notification reaches PushBroadcastReceiver and from
 * there PushService.
 */
package app.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.co.weltalin.pushpf.util.PushException;

/**
 * プッシュ通知の作成・表示を担うクラスです.<br>
 * <br>
 * 
 */
public class PushNotificationHelper {

    private Context context;
    /**
     * Both intents stay null until their setters run, and showNotification will not post a
     * notification without them.
     */
    private Intent openIntent = null;
    private Intent deleteIntent = null;

    private static final String TAG = PushService.class.getSimpleName();

    public PushNotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * 通知を作成する.
     * 
     * @param channelId 使用する通知チャンネル
     * @return 作成した通知のBuilder
     */
    public Notification.Builder createNotificationBuilder(String channelId) {
        // From Android 8.0 a notification needs a channel ID to be shown; on older versions
        // channelId is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(this.context, channelId);
        }
        return new Notification.Builder(this.context);
    }

    /**
     * 通知を表示する.<br>
     * openIntent が設定されていない場合、例外が発生します。<br>
     * deleteIntent が設定されていない場合、例外が発生します。
     * 
     * @param id 通知のID
     * @param requestCode PendingIntent のリクエストコード
     * @param builder 表示する通知のBuilder
     * @throws PushException openIntent, deleteIntent のどちらかがnullのとき
     */
    public void showNotification(int id, int requestCode, Notification.Builder builder) throws PushException {

        if (this.openIntent == null) {
            throw new PushException("openIntent is null");
        }

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent for this requestCode and replaces
        // its extras; FLAG_IMMUTABLE stops the receiving side from filling in or altering the
        // intent.
        builder.setContentIntent(PendingIntent.getActivity(this.context, requestCode, this.openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // If this check fails, the content intent is already set on the builder, but nothing is
        // posted.
        if (this.deleteIntent == null) {
            throw new PushException("deleteIntent is null");
        }
        // FLAG_CANCEL_CURRENT cancels any earlier matching delete PendingIntent for this
        // requestCode before creating a new one.
        builder.setDeleteIntent(PendingIntent.getBroadcast(this.context, requestCode, this.deleteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        NotificationManager manager = (NotificationManager) this.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the id of a notification already shown replaces that notification.
        manager.notify(id, builder.build());
    }

    /**
     * クリアボタンが押されたときに起動するIntentを設定する.<br>
     * 
     * @param i 通知に設定するIntent
     */
    public void setDeleteIntent(Intent i) {
        // Changes the caller's Intent in place: the package keeps the broadcast inside this app,
        // and the action is the one PushBroadcastReceiver passes to onPushDismiss.
        i.setPackage(this.context.getPackageName());
        i.setAction("jp.co.weltalin.pushpf.DELETE");
        this.deleteIntent = i;
    }

    /**
     * プッシュ通知をクリックしたときに起動するIntentを設定する.<br>
     * 
     * @param i 通知に設定するIntent
     */
    public void setOpenIntent(Intent i) {
        // Changes the caller's Intent in place; any action it already carries is kept.
        i.setPackage(this.context.getPackageName());
        this.openIntent = i;
    }
}
