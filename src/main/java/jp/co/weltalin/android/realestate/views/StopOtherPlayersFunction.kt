/*
 * Wraps the fragment as a (String) -> Unit callback that passes a player's view id to
 * stopOtherPlayers.
 */
package jp.co.weltalin.android.realestate.views

/**
 * 他動画プレイヤーが動作していることを持っているプレイヤーに通知します。
 */
internal class StopOtherPlayersFunction(private val receiver: NewApartmentDetailFragment) : (String) -> Unit {

    override fun invoke(viewId: String) {
        receiver.stopOtherPlayers(viewId)
    }

}
