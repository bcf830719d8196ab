package app.telvavia

interface PositionListener {
    /**
     * Called with the selected position.
     */
    fun onPositionSelected(position: Int)
}
