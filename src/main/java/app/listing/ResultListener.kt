/*
 * The status separates success from failure; the result defaults to null when omitted.
 */
package app.listing

/**
 * 読み込みの結果を受け取る。失敗のときは結果なしで呼ばれる。
 */
interface ResultListener<T> {
    fun onResult(status: LoadStatus, result: T? = null)
}
