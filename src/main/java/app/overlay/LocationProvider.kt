/*
 * Provides the current device location either by handing back a recent cached fix from
 * LocationManager or by asking the fused provider of Google Play services for fresh updates. One
 * shared instance owns a single GoogleApiClient, and getInstance keeps that client connecting and
 * points it at the newest activity. When there is no cached fix and the client is not yet
 * connected, the listener waits in pendingListener and the request is replayed from onConnected.
 * Fused updates reach callers through one LocationForwarder, whose target listener is swapped on
 * each request and cleared whenever updates stop.
 */
package app.overlay

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import app.util2.DeviceEnvironment
import app.util2.PermissionHelper
import app.util2.SearchViewHelper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationListener as FusedLocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager

class LocationProvider(topActivity: TopActivity) {
    /**
     * getInstance replaces this on every call, so toasts, settings lookups and resolution dialogs
     * use the latest activity.
     */
    private var _activity = topActivity
    private var intentManager: IntentManager? = null
    private var apiClient: GoogleApiClient? = null
    private var forwarder: LocationProvider.LocationForwarder? = null
    private var pendingListener: LocationListener? = null

    init {
        // The application object must implement IntentManager or this cast throws; it is used only
        // as the context for permission checks.
        intentManager = topActivity.applicationContext as IntentManager
        apiClient = GoogleApiClient.Builder(topActivity).addApi(LocationServices.API).addConnectionCallbacks(object :
            GoogleApiClient.ConnectionCallbacks {
            override fun onConnected(bundle: Bundle?) {
                // The field is cleared before the replay, so the waiting listener is handed over
                // only once.
                val existing = pendingListener

                pendingListener = null as LocationListener?

                if (existing != null) {
                    requestLocation(existing)
                }
            }

            override fun onConnectionSuspended(flags: Int) {
                // Reconnection goes through connect, which does nothing while the client is
                // already connecting.
                connect()
            }
        }).addOnConnectionFailedListener(object : GoogleApiClient.OnConnectionFailedListener {
            override fun onConnectionFailed(result: ConnectionResult) {
                LocationProvider.Companion.onConnectionFailed(result)
            }
        }).build()
        forwarder = LocationForwarder()
    }

    /**
     * The caller's listener is detached first, so no further fixes are forwarded even when
     * permission is missing or the client is disconnected; only after that are fused updates
     * removed.
     */
    private fun stopLocationUpdates() {
        forwarder!!.setListener(null)

        if (!hasFineLocationPermission())
            return

        if (!apiClient!!.isConnected)
            return

        // Because all forwarders compare equal, this removal matches the forwarder that was
        // registered.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient!!, forwarder as FusedLocationListener)
    }

    private fun hasFineLocationPermission(): Boolean {
        return PermissionHelper.hasContextPermission(intentManager!!, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun isLocationDisabled(): Boolean {
        return DeviceEnvironment.getLocationMode(_activity) == Settings.Secure.LOCATION_MODE_OFF
    }

    /**
     * Prefers the network provider and falls back to GPS. Returns null when neither provider is
     * enabled, fine location is not granted or the location mode is off.
     */
    private fun getLastKnownLocation(): Location? {
        val manager: LocationManager = _activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var type = LocationManager.NETWORK_PROVIDER

        type = if (manager.isProviderEnabled(type))
            LocationManager.NETWORK_PROVIDER
        else if (manager.isProviderEnabled(
                LocationManager.GPS_PROVIDER.also { type = it }
            )
        )
            LocationManager.GPS_PROVIDER
        else
            ""

        if (type.isEmpty())
            return null as Location?

        if (!hasFineLocationPermission())
            return null as Location?

        return if (!isLocationDisabled()) manager.getLastKnownLocation(type) else null as Location?
    }

    /**
     * Starts a connection only when the client is neither connected nor connecting, so repeated
     * calls from getInstance and requestLocationUpdates do not restart it.
     */
    fun connect() {
        if (!apiClient!!.isConnected && !apiClient!!.isConnecting) {
            apiClient!!.connect()
        }
    }

    fun disconnect() {
        if (apiClient!!.isConnected) {
            stopLocationUpdates()
        }

        apiClient!!.disconnect()
    }

    fun requestLocation(locationListener: LocationListener) {
        requestLocationUpdates(locationListener)
    }

    /**
     * The default request asks for a single fix with a 5000 ms interval. Any previous request is
     * stopped first, so only the newest listener receives forwarded fixes.
     */
    fun requestLocationUpdates(
        locationListener: LocationListener,
        locationRequest: LocationRequest =
            LocationRequest().setPriority(102).setInterval(5000L).setFastestInterval(0L).setNumUpdates(1)
    )
    {
        connect()
        stopLocationUpdates()

        if (!hasFineLocationPermission())
            return

        var lastKnown = getLastKnownLocation()
        var listening = false

        // The cached fix is used when it is recent enough or the client is not connected yet
        if (lastKnown != null) {
            if (apiClient!!.isConnected) {
                // MAX_AGE_NANOS is 300000000000 ns, which is 300 seconds. A fix 120 s old gives a
                // difference of 120000000000, which is below the limit, so it is delivered
                // directly; a fix 400 s old falls through to a fresh request.
                if (SystemClock.elapsedRealtimeNanos() - lastKnown.elapsedRealtimeNanos < MAX_AGE_NANOS) {
                    listening = true
                }
            }
            else {
                listening = true
            }
        }
        else if (!apiClient!!.isConnected) {
            // Only the latest waiting listener is kept; an earlier one stored here is overwritten.
            pendingListener = locationListener
            return
        }

        // listening is true only when lastKnown is non-null, so this branch runs exactly when the
        // cached fix is missing or too old.
        if (!listening || lastKnown == null) {
            val settings = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build()

            LocationServices.SettingsApi.checkLocationSettings(apiClient!!, settings).setResultCallback(
                object : ResultCallback<LocationSettingsResult> {
                    override fun onResult(locSettingsResult: LocationSettingsResult) {
                        val status = locSettingsResult.status
                        val statusCode = status.statusCode.toInt()

                        // A nonzero status code starts the library's resolution flow on the
                        // activity, with that code reused as the request code; a zero code only
                        // shows the toast.
                        if (statusCode != 0) {
                            status.startResolutionForResult(_activity, statusCode)
                        }
                        else {
                            showLocationMessage()
                        }
                    }
                }
            )

            // The listener is attached before the request is sent, so the first forwarded fix has
            // a target.
            forwarder!!.setListener(locationListener)

            LocationServices.FusedLocationApi.requestLocationUpdates(
                apiClient!!, locationRequest, forwarder as FusedLocationListener
            )
        }
        else {
            showLocationMessage()
            // The cached fix goes straight to the caller, and no fused request is made.
            locationListener.onLocationChanged(lastKnown)
        }
    }

    private fun showLocationMessage() {
        SearchViewHelper.showToast(_activity, "現在地情報を取得します。\n通信環境により失敗することがあります。", 0)
    }

    /**
     * All instances share one hash code and compare equal, so the fused API treats any
     * LocationForwarder as the same listener when adding or removing updates.
     */
    private class LocationForwarder : FusedLocationListener {
        private var listener: LocationListener? = null

        override fun hashCode(): Int {
            return LocationProvider.LocationForwarder::class.java.hashCode()
        }

        fun setListener(locationListener: LocationListener?) {
            listener = locationListener
        }

        override operator fun equals(other: Any?): Boolean {
            return other is LocationProvider.LocationForwarder
        }

        /**
         * Fixes that arrive after setListener(null) are dropped.
         */
        override fun onLocationChanged(location: Location) {
            if (listener != null)
                listener!!.onLocationChanged(location)
        }
    }

    companion object {
        private var instance: LocationProvider? = null
        private val MAX_AGE_NANOS = 300000000000L

        /**
         * The most recent activity passed is kept for toasts and dialogs. Every call also makes
         * sure the client is connecting.
         */
        fun getInstance(topActivity: TopActivity): LocationProvider {
            if (instance == null) {
                instance = LocationProvider(topActivity)
            }

            instance!!._activity = topActivity

            instance!!.connect()

            return instance!!
        }

        private fun onConnectionFailed(result: ConnectionResult) {

        }
    }
}
