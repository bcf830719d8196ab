/*
 * Nested Kind enum tagging the category a log send belongs to.
 */
package app.dorrator

interface LogType {

    enum class Kind {
        ST_LOG,
        MONITORING_LOG,
        ACTION_LOG,
        FEAPI_REQUEST_LOG
    }
}
