package app.telvavia;

import android.widget.CompoundButton;
import android.widget.Switch;

import app.endpoints.EstateCategory;

import jp.co.weltalin.android.realestate.TopActivity;
import jp.co.weltalin.android.realestate.views.PushSettingViewFragment;

/**
 * Captures a switch's setup values so every check change calls
 * PushSettingViewFragment.invokeChildSwitchChanged with them, plus the button and its new state.
 * The captured values are fixed at construction.
 */
public final class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final TopActivity $activity;
    public final EstateCategory $settings;
    public final TopActivity $this_run;
    public final Switch $this_setupSwitch;
    public final String $type;
    public final PushSettingViewFragment this$0;

    public SwitchCheckedListener(Switch setupSwitch, PushSettingViewFragment fragment, TopActivity activity, EstateCategory settings, String type, TopActivity runActivity) {
        $this_setupSwitch = setupSwitch;
        this$0 = fragment;
        $activity = activity;
        $settings = settings;
        $type = type;
        $this_run = runActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PushSettingViewFragment.invokeChildSwitchChanged($this_setupSwitch, this$0, $activity, $settings, $type, $this_run, buttonView, isChecked);
    }
}
