/*
 * An AlertDialog showing a spinner and a line of text from its own layout; its constructor is
 * package-private, so only code in this package builds it. Text set before onCreate is held in
 * pendingMessage and applied once the views exist, while later calls update the text view
 * directly.
 */
package app.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.co.weltalin.android.realestate.R;

/**
 * ProgressDialogView
 * プログレス表示できます
 *
 */
public class ProgressDialogView extends AlertDialog {

    /**
     * プログレスバー.
     */
    private ProgressBar progressBar;
    /**
     * メッセージテキスト.
     */
    private TextView messageView;
    /**
     * メッセージ.
     */
    private CharSequence pendingMessage;
    /**
     * コンテキスト.
     */
    private Context context;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    ProgressDialogView(final Context context) {
        super(context);
        this.context = context;
    }

    /**
     * メッセージを設定する
     *
     * @param value メッセージ
     */
    public void setMessage(final CharSequence value) {
        if (progressBar != null && messageView != null) {
            messageView.setText(value);
        } else {
            pendingMessage = value;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final View view = LayoutInflater.from(context).inflate(R.layout.appsso_dialog_progress, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        messageView = (TextView) view.findViewById(R.id.message);
        // The view is installed before super.onCreate because AlertDialog builds its content in
        // onCreate.
        setView(view);
        // Now that both views are found, this call writes straight to the text view.
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        super.onCreate(savedInstanceState);
    }
}
