/*
 * Mutable speech-recognition settings in which most fields default to null. Partial results
 * default to true, timeoutMillis defaults to 20000, and music muting defaults to false.
 */
package app.speech

data class RecognizerConfig(
    var recognizeDomain: RecognizeDomain? = null,
    var resultPartial: Boolean = true,
    var textNormalizer: TextNormalizer? = null,
    var wakewordEndTime: Int? = null,
    var userDictionary: List<Pair<String, String>>? = null,
    var continuous: Boolean? = null,
    var location: Location2? = null,
    var timeoutMillis:Int = 20000,
    var ngFilter: Boolean? = null,
    var logStore: Boolean? = null,
    var outputDetail: Boolean? = null,
    var nBestCount: Int? = null,
    var muteMusicInRecognizing: Boolean? = false,
    var startTimeOffset: Int? = null
)
