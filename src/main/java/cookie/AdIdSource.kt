package cookie

import acookie.GaidProvider
import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/** Advertising id and limit-ad-tracking state from Play services; null when they can't be read. */
internal class AdIdSource : GaidProvider {
    override fun getGaid(context: Context): String? =
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (e: Exception) {
            null
        }

    override fun getOptOut(context: Context): Boolean? =
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled
        } catch (e: Exception) {
            null
        }
}
