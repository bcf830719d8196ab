// Stand-in for the map style-view beacon SDK's sender (absent from the tree, not served). Like the
// analytics stand-ins it sends nothing; it keeps the last payload.
package jp.co.weltalin.android.mapboxsdk.styleviewbeacon.internal;

import android.content.Context;

public final class BrokerJob {
  static volatile e_2 last;

  private BrokerJob() {}

  public static void j(Context context, e_2 payload) {
    last = payload;
  }
}
