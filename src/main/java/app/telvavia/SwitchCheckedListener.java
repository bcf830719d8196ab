/*
 * Checked-change listener that captures a Switch, the fragment, two TopActivity references, an
 * EstateCategory and a type string. On each change it passes them, with the toggled button and its
 * new state, to PushSettingViewFragment.invokeChildSwitchChanged.
 */
package app.telvavia;

import android.widget.CompoundButton;
import android.widget.Switch;

import app.endpoints.EstateCategory;

import jp.co.weltalin.android.realestate.TopActivity;
import jp.co.weltalin.android.realestate.views.PushSettingViewFragment;

public final class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final TopActivity activity;
    public final EstateCategory settings;
    public final TopActivity runActivity;
    public final Switch switchView;
    public final String type;
    public final PushSettingViewFragment fragment;

    /**
     * activity and runActivity share a type, so swapping them compiles. The order matches
     * invokeChildSwitchChanged.
     */
    public SwitchCheckedListener(Switch setupSwitch, PushSettingViewFragment fragment, TopActivity activity, EstateCategory settings, String type, TopActivity runActivity) {
        this.switchView = setupSwitch;
        this.fragment = fragment;
        this.activity = activity;
        this.settings = settings;
        this.type = type;
        this.runActivity = runActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PushSettingViewFragment.invokeChildSwitchChanged(switchView, fragment, activity, settings, type, runActivity, buttonView, isChecked);
    }
}
