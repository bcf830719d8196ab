/*
 * Server environments, each carrying its lowercase name as its value.
 */
package app.endpoints

/**
 * 環境レベル
 */
enum class ServerEnvironment(val value: String) {
    DEV("dev"),
    PROD("prod"),
    DEFAULT("default")
}
