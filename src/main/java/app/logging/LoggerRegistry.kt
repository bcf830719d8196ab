/*
 * Global Logger holder that starts as NoOpLogger; only this object may reassign it.
 */
package app.logging

object LoggerRegistry {
    var logger: Logger = NoOpLogger()
        private set
}
