package app.realestate.core

import com.google.firebase.d_2
import jp.co.weltalin.android.realestate.managers.IntentManager

class IntentRefresher {
	companion object IntentRefresherCompanion {
		fun refreshIntentManager() {
			// Does nothing when IntentManager has no instance.
			val manager = IntentManager.getInstance() ?: return
			d_2.p(manager)
		}
	}
}
