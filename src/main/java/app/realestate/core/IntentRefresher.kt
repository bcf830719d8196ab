/*
 * Initializes Firebase with the IntentManager instance, doing nothing when no instance exists.
 */
package app.realestate.core

import com.google.firebase.FirebaseApp
import jp.co.weltalin.android.realestate.managers.IntentManager

class IntentRefresher {
	companion object IntentRefresherCompanion {
		fun refreshIntentManager() {
			val manager = IntentManager.getInstance() ?: return
			FirebaseApp.initializeApp(manager)
		}
	}
}
