/*
 * Provides built-ins for a module named DefaultBuiltIns that turns fallback off by default, plus
 * one shared instance.
 */
package app.builtins

import app.builtins.storage.ModuleName

class DefaultBuiltIns(disableFallback: Boolean = true) : BuildTypeProvider(ModuleName("DefaultBuiltIns")) {
	init {
		if (disableFallback) {
			setFallback(false)
		}
	}

	companion object DefaultBuiltInsCompanion {
		private val defaultInstance: DefaultBuiltIns = DefaultBuiltIns()

		@JvmStatic
		fun getInstance(): DefaultBuiltIns {
			return defaultInstance
		}
	}
}
