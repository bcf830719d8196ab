// Stand-in for the login SDK's environment switch (util.LoginEnvironment, not served by any
// registry): the app always runs against the ordinary (non-PCC) login environment.
package util

import android.content.Context

object LoginEnvironment {
    @JvmStatic
    fun isPcc(context: Context): Boolean = false
}
