package jp.co.weltalin.android.realestate

import android.widget.TabHost
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/**
 * TabHost and its TabSpec as on a device. Robolectric's own shadows of them keep the tab specs in a list
 * and never add the indicators to the TabWidget, so tab bars draw empty. robolectric.properties names these
 * for every test, in place of those.
 */
@Implements(TabHost::class)
class RealTabHost : ShadowViewGroup()

@Implements(TabHost.TabSpec::class)
class RealTabSpec
