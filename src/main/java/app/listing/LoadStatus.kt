/*
 * The two outcomes ResultListener.onResult reports, saying whether a result came.
 */
package app.listing

/**
 * 読み込み結果
 */
enum class LoadStatus {
    SUCCESS,
    FAILURE
}
