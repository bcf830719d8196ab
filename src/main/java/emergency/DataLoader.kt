/*
 * Fetches raw data from a DataSource and converts it with a Parser, logging each step. Any failure
 * is logged, then rethrown: an EmgException keeps its kind, and anything else is wrapped by
 * EmgException.unknown.
 */
package emergency

import jp.co.weltalin.android.appnativeemg.appnativeemg.exception.EmgException
import app.logging.LoggerRegistry

class DataLoader<S, R>(
    private val dataSource: DataSource<S>,
    private val parser: Parser<S, R>
) {
    @Throws(EmgException::class)
    fun load() : R {
        val logger = LoggerRegistry.logger
        try {
            val data = dataSource.get()
            logger.logInfo("データの取得に成功:$data")
            val result = parser.parse(data)
            logger.logInfo("オブジェクトへの変換に成功:$result")
            return result
        } catch (e: Exception) {
            logger.logError(javaClass.simpleName, e)
            if (e is EmgException) {
                throw e
            }
            throw EmgException.unknown(e)
        }
    }
}
