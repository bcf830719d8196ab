package app.listing

import app.listing2.Location2

/** A picked keyword suggestion (station, city, building name or keyword). */
interface ItemSelectListener {
    fun onItemSelected(item: Location2)
}
