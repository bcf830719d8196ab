package app.beacon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import jp.co.weltalin.android.mapboxsdk.styleviewbeacon.internal.BrokerJob;
import jp.co.weltalin.android.mapboxsdk.styleviewbeacon.internal.BeaconPayload;

public class StyleViewBeaconSender {

  private String beaconUrl;
  private Context context;
  private static final ForegroundTracker tracker = new ForegroundTracker();
  private boolean debug = false;

  public StyleViewBeaconSender(Context context, boolean debug) {
    this.context = context;
    // Only dsb_url is read. The debug flag changes the environment label sent with the beacon, not
    // the URL.
    this.beaconUrl = context.getResources().getString(StringIds.dsb_url);
    this.debug = debug;
    registerLifecycle(context);
  }

  /**
   * Callbacks are registered on the Application so they fire for every activity. Each new sender
   * replaces any earlier registration of the one shared static tracker.
   */
  private void registerLifecycle(Context context) {
    if (context instanceof Application) {
      final Application app = (Application) context;
      app.unregisterActivityLifecycleCallbacks(tracker);
      app.registerActivityLifecycleCallbacks(tracker);
    } else {
      final Application app = (Application) context.getApplicationContext();
      app.unregisterActivityLifecycleCallbacks(tracker);
      app.registerActivityLifecycleCallbacks(tracker);
    }
  }

  public void sendBeacon() {
    // The beacon is dropped, with no retry, unless an activity is currently resumed.
    if (!tracker.isForeground) return;

    String environment = this.debug ? "debug" : "prod";
    BeaconPayload payload = new BeaconPayload(
            beaconUrl,
            context.getPackageName(),
            environment,
            System.currentTimeMillis()
    );
    BrokerJob.send(context, payload);
  }

  /**
   * The flag is true while any activity is resumed. It starts
   * false, so nothing is sent before the first resume.
   */
  static class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    boolean isForeground = false;
    private int resumedCount = 0;
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivityStarted(Activity activity) {}
    @Override
    public void onActivityResumed(Activity activity) {
      resumedCount++;
      isForeground = true;
    }
    @Override
    public void onActivityPaused(Activity activity) {
      resumedCount = Math.max(0, resumedCount - 1);
      isForeground = resumedCount > 0;
    }
    @Override
    public void onActivityStopped(Activity activity) {
      isForeground = resumedCount > 0;
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}
  }
}
