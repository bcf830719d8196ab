package jp.co.weltalin.android.yjvoice2.internal.apicaller.yjvoice2

import jp.co.weltalin.android.yjvoice2.internal.apicaller.NetworkException
import voicerecog.ApiError

/**
 * yjvoice2 APIエラー
 */
class Yjvoice2ApiException(yjvoice2ApiError: ApiError, cause: Throwable?): NetworkException(yjvoice2ApiError.statusCode, cause)
