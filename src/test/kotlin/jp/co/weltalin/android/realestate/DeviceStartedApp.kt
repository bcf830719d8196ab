package jp.co.weltalin.android.realestate

import com.google.firebase.FirebaseApp
import jp.co.weltalin.android.realestate.managers.IntentManager

/**
 * The app's own application as a device starts it. There the system first runs the manifest's content
 * providers, among them Firebase's FirebaseInitProvider; Robolectric runs none, so this does that one's
 * work before IntentManager.onCreate. robolectric.properties names it for every test.
 */
class DeviceStartedApp : IntentManager() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
