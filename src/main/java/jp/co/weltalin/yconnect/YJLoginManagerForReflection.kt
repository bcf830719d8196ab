/*
 * Exposes the login manager's LiveData and its token checks through one object. Each token method
 * first initialises the SDK with the given context, so callers need no setup of their own.
 */
package jp.co.weltalin.yconnect

import android.content.Context
import androidx.lifecycle.LiveData
import sdk.YConnectSdk

object YJLoginManagerForReflection {
    val liveData: LiveData<Map<String, Any?>> = YJLoginManager.getInstance().liveData

    fun isAccessTokenExpired(context: Context): Boolean {
        YConnectSdk.getInstance().init(context)
        return YJLoginManager.getInstance().isAccessTokenExpired(context)
    }

    fun loadAccessToken(context: Context): String? {
        YConnectSdk.getInstance().init(context)
        return YJLoginManager.getInstance().getAccessToken(context)
    }
}
