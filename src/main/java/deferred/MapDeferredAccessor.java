/*
 * After the base config load, also sets the shared static mapPath.
 */
package deferred;

import android.content.Context;

public class MapDeferredAccessor extends BaseDeferredAccessor {
	public MapDeferredAccessor(Context context) {
		super(context);
	}

	@Override
	protected void loadUrlConfig() {
		super.loadUrlConfig();
		mapPath = "/v1/map/android";
	}
}
