package jp.co.weltalin.android.yjvoice2.internal.recorder

/**
 * AudioRecord のエラー
 *
 * @property errorCode AudioRecord の状態またはエラーコード
 */
class AudioRecordException(val errorCode: Int) : RuntimeException("AudioRecord error: $errorCode")
