/*
 * Builds its two views in code: a close icon that forwards taps to the registered back listener,
 * and a checkbox that starts from the value saved in VoiceUiPreferences and writes every change
 * back to it. The panel is clickable, so taps on its background are consumed here instead of
 * reaching the views beneath it. getValue reads the checkbox live, so it agrees with the saved
 * preference after any toggle.
 */
package widget;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.voice.VoiceUiConfig;
import jp.co.weltalin.android.realestate.R;
import sdk.feedback.VoiceUiPreferences;

/**
 * Settings popup of the voice screen: whether voice logs may be kept. The choice is saved to
 * VoiceUiPreferences at once.
 */
public class ConditionTextBuilder extends LinearLayout {
    private final CheckBox checkBox;
    /**
     * Null until setOnBackButtonClickListener is called; it is read at tap time, so it may be set
     * after construction.
     */
    private OnBackButtonClickListener backListener;

    public ConditionTextBuilder(Context context, VoiceUiConfig config) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(config.getAccentColor());
        setClickable(true);
        VoiceUiPreferences preferences = new VoiceUiPreferences(context);
        ImageView back = new ImageView(context);
        back.setImageResource(R.drawable.voice_ui_ic_close);
        back.setOnClickListener(v -> {
            // With no listener set, a tap on the close icon does nothing.
            if (backListener != null) backListener.onBackButtonClick(this);
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        checkBox = new CheckBox(context);
        checkBox.setText(R.string.voice_ui_settings_log_store);
        checkBox.setChecked(preferences.isVoiceUiEnabled());
        // Saves on every toggle, so there is no separate commit step and nothing to undo on close.
        checkBox.setOnCheckedChangeListener((v, checked) -> preferences.setVoiceUiEnabled(checked));
        addView(checkBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public boolean getValue() {
        return checkBox.isChecked();
    }

    public void setOnBackButtonClickListener(OnBackButtonClickListener listener) {
        backListener = listener;
    }

    public interface OnBackButtonClickListener {
        void onBackButtonClick(ConditionTextBuilder view);
    }
}
