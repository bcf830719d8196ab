package jp.co.weltalin.android.yjvoice2.recognizer

/**
 * 録音の権限がない場合にスローされる
 */
class PermissionNotGrantedException : RecognizerException(null)
