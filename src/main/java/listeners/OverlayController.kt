package listeners

/**
 * Takes over the push setting overlay's result handling from TopActivity while it is shown.
 */
interface OverlayController {
    fun onActivityResult(requestCode: Int)

    fun onEnabled()

    fun onDisabled()
}
