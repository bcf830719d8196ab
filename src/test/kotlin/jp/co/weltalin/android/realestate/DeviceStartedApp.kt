package jp.co.weltalin.android.realestate

import com.google.firebase.FirebaseApp
import com.squareup.picasso.PicassoProvider
import jp.co.weltalin.android.realestate.managers.IntentManager

/**
 * The app's own application as a device starts it. There the system first runs the manifest's content
 * providers, among them Firebase's FirebaseInitProvider and Picasso's PicassoProvider; Robolectric runs none,
 * so this does their work before IntentManager.onCreate. robolectric.properties names it for every test.
 */
class DeviceStartedApp : IntentManager() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        PicassoProvider().attachInfo(this, null)
        super.onCreate()
    }
}
