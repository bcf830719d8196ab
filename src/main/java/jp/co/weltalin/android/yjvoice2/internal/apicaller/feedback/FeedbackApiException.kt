package jp.co.weltalin.android.yjvoice2.internal.apicaller.feedback

import apierror.FeedbackApiError
import jp.co.weltalin.android.yjvoice2.internal.apicaller.NetworkException

/**
 * フィードバック API で何かしらの例外が発生した場合 [Throwable] をラップする例外.
 *
 * @param error フィードバック API が返したエラー情報
 * @param cause 例外原因
 */
public class FeedbackApiException(
    error: FeedbackApiError,
    cause: Throwable?,
) : NetworkException(error.code, cause)
