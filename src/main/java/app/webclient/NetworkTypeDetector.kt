/*
 * Tells whether the active connection is Wi-Fi and reports it as a numeric code: 2 for Wi-Fi and 1
 * for everything else.
 */
package app.webclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class NetworkTypeDetector {
    enum class NetworkType(private val rawValue: Int) {
        MOBILE(1),
        WIFI(2);

        fun getCode(): Int = rawValue
    }

    companion object {
        fun getNetworkType(context: Context): Int {
            return when (isWifiConnected(context)) {
                true -> NetworkType.WIFI.getCode()
                false -> NetworkType.MOBILE.getCode()
            }
        }

        fun isWifiConnected(context: Context): Boolean {
            val cm = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?: return false
            return hasWifiTransport(cm)
        }

        fun hasWifiTransport(cm: ConnectivityManager): Boolean {
            // Any missing link, such as no active network or no capabilities, gives false, so
            // having no connection at all is reported as MOBILE.
            return cm.activeNetwork
                ?.let(cm::getNetworkCapabilities)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }
}
