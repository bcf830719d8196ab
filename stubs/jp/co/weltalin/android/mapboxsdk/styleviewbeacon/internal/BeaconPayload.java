// Stand-in for the map style-view beacon SDK's payload (absent from the tree, not served):
// the URL, package, environment and time of one beacon.
package jp.co.weltalin.android.mapboxsdk.styleviewbeacon.internal;

public final class BeaconPayload {
  public final String url;
  public final String packageName;
  public final String environment;
  public final long timestamp;

  public BeaconPayload(String url, String packageName, String environment, long timestamp) {
    this.url = url;
    this.packageName = packageName;
    this.environment = environment;
    this.timestamp = timestamp;
  }
}
