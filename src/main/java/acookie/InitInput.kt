/*
 * Carries the context and debug flag that InitInteractor.handle consumes.
 */
package acookie

import android.content.Context

data class InitInput(
    val applicationContext: Context,
    val isDebug: Boolean,
)
