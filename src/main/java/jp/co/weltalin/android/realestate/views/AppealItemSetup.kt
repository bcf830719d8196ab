/*
 * Builds one video player for the catalog's first suggestion and adds its view to the given
 * layout; the player gets a StopOtherPlayersFunction bound to the same fragment, so it can call
 * back into that fragment's stopOtherPlayers.
 */
package jp.co.weltalin.android.realestate.views

import android.widget.FrameLayout
import app.listing2.CatalogEntry
import params.PlayerParams
import app.util2.VideoPlayerController
import jp.co.weltalin.android.realestate.TopActivity

/**
 * 特集プレイヤーを[layout]配下に組み込みにいきます。
 */
internal fun setUpAppealItem(layout: FrameLayout, activity: TopActivity,
            fragment: NewApartmentDetailFragment, catalog: CatalogEntry, playerParams: PlayerParams) {
    val viewGroup = layout
    // Only the first entry of suggestions is converted and played.
    val appealPlayer =
        VideoPlayerController(activity, fragment.convertSuggestion(catalog.suggestions.get(0)),
                              playerParams, StopOtherPlayersFunction(fragment))
    // The player is registered with the fragment's recommend list before its view is created and
    // attached.
    fragment.getRecommendList().add(appealPlayer)

    viewGroup.addView(appealPlayer.create())
}
