/*
 * Adds nothing to SmartSensorBridge; it only passes the context to the parent constructor.
 */
package approach.sdk;

import android.content.Context;

public class DefaultSmartSensorBridge extends SmartSensorBridge {

    public DefaultSmartSensorBridge(Context context) {
        super(context);
    }

}
