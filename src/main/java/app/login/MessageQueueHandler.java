/*
 * Runs two progress-dialog commands against the activity: what 1 shows a dialog whose text comes
 * from obj, and what 2 dismisses it. Between pause and resume, incoming messages are copied into a
 * queue instead, and resume replays them in arrival order, so dialog changes requested while the
 * activity is paused take effect after it returns.
 */
package app.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Vector;

/**
 * 一時停止中に送信されたメッセージをキューイングし、再開後に処理を行うようにするハンドラ
 *
 */
public class MessageQueueHandler extends Handler {
    /**
     * At most one dialog reference is held: what 1 creates it only when none exists, and what 2
     * dismisses it and drops it.
     */
    private ProgressDialogFragment progressDialog;
    private Vector<Message> pendingMessages = new Vector<Message>();
    private FragmentActivity activity;
    private boolean queuing;

    private void processMessage(Message msg) {

        // Messages are dropped, not re-queued, when no activity is set or it is destroyed, so
        // setActivity must come first.
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        switch (msg.what) {
        case 1:
            if (progressDialog != null) {
                return;
            }
            final FragmentManager manager = activity.getSupportFragmentManager();
            Bundle fragmentBundle = new Bundle();
            // obj must be a String or null; null falls back to the default loading text.
            fragmentBundle.putString("Message", msg.obj != null ? (String) msg.obj : "読み込み中...");
            this.progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.setArguments(fragmentBundle);
            final FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(progressDialog, "progress");
            // Allowing state loss lets the dialog be added even after the activity has saved its
            // state.
            transaction.commitAllowingStateLoss();
            break;
        case 2:
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            break;
        }
    }

    public void resume() {
        queuing = false;
        while (pendingMessages.size() > 0) {
            Message msg = pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            processMessage(msg);
        }
    }

    /**
     * メッセージのキューイングを開始する
     */
    public void pause() {
        queuing = true;
    }

    @Override
    public void handleMessage(Message msg) {
        if (queuing) {
            // A copy is queued because the framework recycles the original Message once
            // handleMessage returns.
            Message newMsg = new Message();
            newMsg.copyFrom(msg);
            pendingMessages.add(newMsg);
        }
        else {
            processMessage(msg);
        }
    }

    public void setActivity(final FragmentActivity activity) {
        this.activity = activity;
    }
}
