// Stand-in for the map style-view beacon SDK's sender (absent from the tree, not served). Like the
// analytics stand-ins it sends nothing; it keeps the last payload.
package jp.co.weltalin.android.mapboxsdk.styleviewbeacon.internal;

import android.content.Context;

public final class BrokerJob {
  static volatile BeaconPayload last;

  private BrokerJob() {}

  public static void send(Context context, BeaconPayload payload) {
    last = payload;
  }
}
