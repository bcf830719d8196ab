/*
 * Extends OkHttp's Callback, so implementers still supply onResponse and onFailure; these
 * conversions turn either into one OkHttpCommonManager.Result.
 */
package app.listing

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * OkHttpのコールバック。同期実行時も同じ変換 (parseResponse / buildErrorResult) を使う
 */
interface ResponseCallback : Callback {
    /**
     * May throw, since reading the response body can fail.
     */
    @Throws(IOException::class)
    fun parseResponse(call: Call, response: Response): OkHttpCommonManager.Result

    fun buildErrorResult(call: Call, e: IOException): OkHttpCommonManager.Result
}
