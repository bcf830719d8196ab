/*
 * Holds a single Context that stays null until setContext is first called.
 */
package cookie

import acookie.AppContextProvider
import android.content.Context

internal class ContextHolder : AppContextProvider {
    private var context: Context? = null

    override fun getContext(): Context? = context

    override fun setContext(context: Context) {
        this.context = context
    }
}
