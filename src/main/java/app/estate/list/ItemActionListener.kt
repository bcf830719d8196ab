/*
 * Callback that hands an acted-on listing's PropertyItem back to its owner.
 */
package app.estate.list

import app.estate.ui.PropertyItem

interface ItemActionListener {
    fun onItemAction(item: PropertyItem)
}
