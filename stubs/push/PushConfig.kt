// Stand-in for the push platform SDK's client settings (push.PushConfig, from the maker's push SDK
// that no registry serves): only the fields the app sets and reads.
package push

class PushConfig {
    enum class AuthType { AUTH, OTHER_AUTH }
    enum class ServerEnvironment { PROD, MINIY }
    enum class LogLevel { NONE, DEBUG }

    var serviceName: String? = null
    var port: Int = 0
    var authType: AuthType? = null
    var clientId: String? = null
    var environment: String? = null
    var serverKind: ServerEnvironment? = null
    var logLevel: LogLevel = LogLevel.NONE
}
