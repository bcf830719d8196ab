/*
 * Declares an n_2 owner that also exposes a JsonFieldReader store.
 */
package app.savedstate

import androidx.lifecycle.n_2

interface SavedStateStoreOwner : n_2 {
    val store: JsonFieldReader
}
