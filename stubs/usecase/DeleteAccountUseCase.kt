// Stand-in for the login SDK's account removal (usecase.DeleteAccountUseCase, not served by any
// registry): forgets the session the SDK's store holds for the account.
package usecase

import android.content.Context
import session.SessionStore

class DeleteAccountUseCase(private val context: Context) {
    operator fun invoke() {
        SessionStore.getInstance().clear(context)
    }
}
