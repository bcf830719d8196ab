// Stand-in for the login SDK's account-switch record (usecase.SaveLoginYidUseCase, not served by any
// registry): stores the account switched to in the SDK's session store.
package usecase

import android.content.Context
import session.SessionStore

class SaveLoginYidUseCase(private val context: Context) {
    fun save(yid: String) {
        SessionStore.getInstance().saveYid(context, yid)
    }
}
