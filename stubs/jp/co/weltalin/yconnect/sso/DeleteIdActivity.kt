package jp.co.weltalin.yconnect.sso

import android.app.Activity
import android.os.Bundle

/**
 * Stand-in for the login SDK's account-deletion screen (src/main/java/.../sso/DeleteIdActivity.kt is the
 * SDK's own screen, built on SDK internals that are not here). Nobody is ever logged in, so there is
 * no ID to delete: the screen closes at once.
 */
class DeleteIdActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
