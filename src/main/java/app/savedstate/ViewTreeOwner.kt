/*
 * Stores a SavedStateStoreOwner in a view's tag under a fixed id, and a later call replaces it.
 */
package app.savedstate

import android.view.View

fun View.setViewTreeOwner(owner: SavedStateStoreOwner) {
    setTag(SavedStateIds.view_tree_saved_state_registry_owner, owner);
}
