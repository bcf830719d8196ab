/*
 * Binds at run time to an optional sensor SDK by loading its classes by name through the context's
 * class loader and resolving instances and methods by reflection, so there is no compile-time
 * dependency. Setup runs once, in the constructor, in three stages: the singleton with isStarted,
 * then the beaconer with doEventBeacon, then the page-view request object with pvRequest and
 * getBcookie. A failure at any step stops setup there: fields set before it keep their values and
 * later ones stay null.
 */
package approach.sdk;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class SmartSensorBridge {

    private Context context = null;
    private Class<?> smartSensorClass = null;
    private Class<?> beaconerClass = null;
    private Class<?> pvRequestClass = null;
    private Object smartSensorInstance = null;
    private Object beaconerInstance = null;
    private Object pvRequestInstance = null;
    private Method isStartedMethod = null;
    private Method doEventBeaconMethod = null;
    private Method pvRequestMethod = null;
    private Method getBcookieMethod = null;
    private ClassLoader classLoader = null;
    private String cachedBcookie = "";
    private String cachedPageId = "";

    public SmartSensorBridge(Context context) {
        // smart sensor sdk module, resolved by reflection
        this.context = context;
        // The app's own class loader is used, so the SDK classes are found only if they are
        // packaged with the app.
        this.classLoader = this.context.getClassLoader();
        try {
            // Ysmartsensor object
            this.smartSensorClass = classLoader.loadClass("jp.co.weltalin.android.yssens.YSmartSensor");
            if (this.smartSensorClass == null) {
                return;
            }
            Method getInstanceMethod = this.smartSensorClass.getMethod("getInstance");
            // A null receiver requires getInstance to be static; otherwise the resulting
            // NullPointerException is not among the caught types.
            this.smartSensorInstance = getInstanceMethod.invoke(null);
            this.isStartedMethod = this.smartSensorClass.getMethod("isStarted");

            // YSSenseBeaconer
            this.beaconerClass = classLoader.loadClass("jp.co.weltalin.android.yssens.YSSensBeaconer");
            if (beaconerClass == null) {
                return;
            }
            Constructor<?> constructor = beaconerClass.getConstructor(Context.class, String.class, String.class);
            this.beaconerInstance = constructor.newInstance(this.context, "", "YOUR_SMARTSENSOR_APP_ID");
            this.doEventBeaconMethod = this.beaconerClass.getMethod("doEventBeacon", String.class, HashMap.class);

            // YSSensPvRequest
            this.pvRequestClass = classLoader.loadClass("jp.co.weltalin.android.yssens.YSSensPvRequest");
            if(this.pvRequestClass == null) {
                return;
            }
            Constructor<?> pvRequestCtor = this.pvRequestClass.getConstructor(Context.class);
            this.pvRequestInstance = pvRequestCtor.newInstance(this.context);
            this.pvRequestMethod = this.pvRequestClass.getMethod("pvRequest", String.class, String.class);
            this.getBcookieMethod = this.pvRequestClass.getMethod("getBcookie");
        }
        catch (InvocationTargetException e) {
            // Each caught type logs one fixed message whatever step failed, so the text does not
            // identify the failing class or method.
            ApproachLogger.debug("ApproachSmartSensor", "Invocation error.(constructor)");
        }
        catch (IllegalAccessException e) {
            ApproachLogger.debug("ApproachSmartSensor", "Illegal access error.(constructor)");
        }
        catch (InstantiationException e) {
            ApproachLogger.debug("ApproachSmartSensor", "No such class: YSSensBeaconer");
        }
        catch (NoSuchMethodException e) {
            ApproachLogger.debug("ApproachSmartSensor", "Not such method: doEventBeacon");
        }
        catch (ClassNotFoundException e) {
            ApproachLogger.debug("ApproachSmartSensor", "Smart Sensor SDK class not exists.");
        }
    }

}
