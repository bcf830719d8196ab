package jp.co.weltalin.android.realestate.utils

import android.content.Context
import android.net.Uri
import androidx.annotation.Keep

object UriUtils {

    @Keep
    fun resourceIdToUri(resourceId: Int, context: Context?): Uri? = context?.let {
        Uri.parse("res://${it.resources.getResourcePackageName(resourceId)}/" + resourceId)
    }
}
