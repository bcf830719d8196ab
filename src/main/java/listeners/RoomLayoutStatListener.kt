package listeners

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** Result of the RoomLayoutStat request: the parsed entity (null when the answer had none) or the failure. */
interface RoomLayoutStatListener<T> {
    fun onRoomLayoutStatLoaded(result: T?)

    fun onRoomLayoutStatError(result: OkHttpCommonManager.Result?)
}
