package jp.co.weltalin.android.yjvoice2.recognizer

/**
 * 音声認識中に発生する可能性のある例外を表すクラス
 */
sealed class RecognizerException(cause: Throwable?) : RuntimeException(cause) {

    /**
     * 録音時間が長すぎた際にスローされる
     */
    class VoiceTooLongException(cause: Throwable? = null) : RecognizerException(
        cause,
    )

    /**
     * 音声認識中にネットワークエラー（コネクション確立失敗・データの送受信エラーなど）が発生した場合スローされる
     */
    class NetworkException(cause: Throwable? = null) : RecognizerException(cause)

    /**
     * 音声認識中にネットワークでタイムアウトが発生した場合にスローされる
     */
    class NetworkTimeoutException(cause: Throwable? = null) : RecognizerException(cause)

    /**
     * 音声認識APIでエラーが発生した場合スローされる
     *
     * @property statusCode APIのHTTPステータスコード、取得できない場合はnull
     */
    class ServerException(val statusCode: Int? = null, cause: Throwable? = null) :
        RecognizerException(cause)

    /**
     * このSDKのライブラリ内部で予期せぬ例外が発生した際にスローされる
     */
    class InternalException(cause: Throwable? = null) : RecognizerException(cause)
}
