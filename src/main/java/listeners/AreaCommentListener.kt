package listeners

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** Result of the AreaComment request: the parsed entity (null when the answer had none) or the failure. */
interface AreaCommentListener<T> {
    fun onAreaCommentLoaded(result: T?)

    fun onAreaCommentError(result: OkHttpCommonManager.Result?)
}
