/*
 * The host animates the passed favourite button view and receives the result.
 */
package app.listing

import android.view.View

/**
 * 一覧のお気に入りボタンのアニメーションと、登録結果の通知を受け取る
 */
interface ListViewListener {
    fun startFavoriteAnimation(animationView: View)

    fun onFavoriteChanged(changed: Boolean)
}
