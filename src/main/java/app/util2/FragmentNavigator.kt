/*
 * Handles screen changes in the activity's main container and switches system-bar visibility for
 * full-screen display. A single lock flag, guarded by the object's monitor, makes replaceFragment
 * and popBackStackOnce skip any call made while a transition is marked in progress; openFromIntent
 * clears it through releaseLock. The back-stack helpers either pop one entry or pop back to the
 * first entry, and the bar helpers pick legacy view flags or the insets controller by API level.
 */
package app.util2

import android.os.Build
import android.view.View
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.TopFragment
import jp.co.weltalin.android.realestate.views.WebViewFragment

object FragmentNavigator {

    /**
     * Returns true when the lock is already held, meaning the caller should skip its work;
     * otherwise it takes the lock and returns false. Synchronisation stops two threads from both
     * getting false.
     */
    @Synchronized
    fun tryLock(): Boolean {
        if (transitionLock != null) {
            // すでにロック済み = このあとの処理はスキップ
            return true
        }
        transitionLock = "FLG_ON"
        return false
    }

    @Synchronized
    fun releaseLock() {
        transitionLock = null
    }

    /**
     * A skipped call, or one with a null activity, returns without a transaction. WebViewFragment
     * never gets the open transition, even when one is requested. The replace is added to the back
     * stack under tag and handed to the pending fragment manager instead of being committed here.
     */
    fun replaceFragment(activity: TopActivity?, fragment: Fragment, tag: String?, withOpenTransition: Boolean) {
        if (tryLock()) return
        if (activity == null) return

        val fm = activity.supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        if (withOpenTransition && fragment !is WebViewFragment) {
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        }
        val beginTransaction = fragmentTransaction.replace(R.id.container, fragment)
            .addToBackStack(tag)

        activity.getPendingFragmentManager().commitTransaction(beginTransaction)
    }

    /**
     * Uses the parent's child manager and ignores the lock. With canBack, an unnamed entry lets
     * back restore the previous child.
     */
    fun replaceChildFragment(fragment: Fragment, viewId: Int, subFragment: Fragment, canBack: Boolean) {
        val cfm = fragment.childFragmentManager
        val ft = cfm.beginTransaction()
        ft.setCustomAnimations(R.anim.alpha_0_to_100, R.anim.alpha_100_to_0, R.anim.alpha_0_to_100, R.anim.alpha_100_to_0)
        val replace = ft.replace(viewId, subFragment)
        if (canBack) {
            replace.addToBackStack(null)
        }
        replace.commit()
    }

    /** Every caller leaves its screen here (back, close, cancel, exit fullscreen): the top entry is popped. */
    fun executePending(activity: TopActivity) = back(activity)

    /**
     * Popping inclusively to the first entry removes them all: with entries A, B and C, all three
     * go. With an empty stack, a fresh TopFragment replaces the container instead, outside the
     * back stack.
     */
    fun showRootFragment(activity: TopActivity) {
        val fm = activity.supportFragmentManager

        if (fm.backStackEntryCount > 0) {
            val entry = fm.getBackStackEntryAt(0)
            fm.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            val ft = fm.beginTransaction()
            ft.setCustomAnimations(R.anim.alpha_0_to_100, R.anim.alpha_100_to_0, R.anim.alpha_0_to_100, R.anim.alpha_100_to_0)
            ft.replace(R.id.container, TopFragment.newInstance())
            ft.commit()
        }
    }

    /**
     * Starts over from a fresh top screen: the back stack is emptied and a new TopFragment goes
     * into the container. The top screen reads the activity's intent as it is created, so a deep
     * link in that intent is opened from there.
     */
    fun openFromIntent(activity: TopActivity) {
        // Cleared first, so navigation requested after this reset is not skipped by a lock left
        // from an earlier transition.
        releaseLock()
        val fm = activity.supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        // Kept off the back stack, so this TopFragment becomes the root screen.
        val ft = fm.beginTransaction().replace(R.id.container, TopFragment.newInstance())
        activity.getPendingFragmentManager().commitTransaction(ft)
    }

    // 全画面表示設定
    fun hideSystemBars(activity: TopActivity?) {
        // Before API 30, legacy flags hide both bars, and immersive sticky lets a swipe reveal
        // them briefly. With a null activity, the ?. calls leave this branch doing nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val window = activity?.window
            val decorView = window?.decorView
            @Suppress("DEPRECATION")
            decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } else if (activity != null) {
            // Lets content draw into the bar areas, and a swipe from the edge brings the bars back
            // only temporarily.
            WindowCompat.setDecorFitsSystemWindows(activity.window, false)
            val insetsController =
                WindowInsetsControllerCompat(activity.window, activity.findViewById(android.R.id.content))
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            insetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /** One screen back, as the back key does. */
    fun back(activity: TopActivity) {
        // Pops only the top entry, asynchronously, and does not consult the lock.
        activity.supportFragmentManager.popBackStack()
    }

    /**
     * A single pop removes every entry back to and including the first. The lock taken here is not
     * released, so later replaceFragment and popBackStackOnce calls return early until releaseLock
     * runs.
     */
    fun popBackStackOnce(activity: TopActivity) {
        // 既に遷移処理中の場合はスキップする
        if (tryLock()) return

        val fm = activity.supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            val entry = fm.getBackStackEntryAt(0)
            fm.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    fun showSystemBars(activity: TopActivity?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val window = activity?.window
            val decorView = window?.decorView
            @Suppress("DEPRECATION")
            decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_VISIBLE
                    )
        } else if (activity != null) {
            WindowCompat.setDecorFitsSystemWindows(activity.window, true)
            val insetsController =
                WindowInsetsControllerCompat(activity.window, activity.findViewById(android.R.id.content))
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Null means unlocked and any non-null value means locked. It is only touched inside the
     * synchronised tryLock and releaseLock.
     */
    private var transitionLock: String? = null
}
