/*
 * Starts IssueCookieActivity without logging in first and checks that it reports
 * NATIVE_LOGGED_OUT_ERROR once, through the listener set on the YJLoginManager singleton, and then
 * finishes. The listener is installed before the activity is built so no event is missed, and
 * tearDown removes it because the singleton outlives the test.
 */
package jp.co.weltalin.yconnect.sso

import android.app.Application
import app.login.LoginEventAdapter
import jp.co.weltalin.yconnect.YJLoginManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IssueCookieActivityTest {
    @After
    fun tearDown() {
        YJLoginManager.getInstance().setLoginEventListener(null)
    }

    @Test
    fun loggedOutCookieIssueEndsWithTheErrorAndClosesTheScreen() {
        val errors = mutableListOf<IssueCookieError>()
        YJLoginManager.getInstance().setLoginEventListener(object : LoginEventAdapter() {
            override fun onIssueCookieError(error: IssueCookieError) {
                errors.add(error)
            }

            // Passes the flag through unchanged; the other callbacks do nothing, since only the
            // cookie error is checked.
            override fun shouldOverrideRequest(yid: String?, shouldOverrideUrlLoading: Boolean) = shouldOverrideUrlLoading
            override fun onAuthStart() {}
            override fun onSessionEnd() {}
            override fun onSsoLoginWithId(ssoLoginTypeDetail: SSOLoginTypeDetail?, serviceUrl: String?) {}
            override fun onSsoLoginType(ssoLoginTypeDetail: SSOLoginTypeDetail?) {}
        })

        val activity = Robolectric.buildActivity(IssueCookieActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds: idling the main looper runs whatever has been posted to it,
        // and the 20 ms sleep gives work on other threads time to post.
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(activity.mainLooper).idle()
        }

        assertTrue(activity.isFinishing)
        // Equality with a one-element list shows that the error arrived exactly once.
        assertEquals(listOf(IssueCookieError.NATIVE_LOGGED_OUT_ERROR), errors)
    }
}
