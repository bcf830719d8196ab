package app.util2

import app.endpoints.BuildVariant

object BuildEnvironment {
    /**
     * System property naming the base URL (scheme, host, port) of a development API server, for
     * example "http://127.0.0.1:8080". When it is set the build runs as DEV and the APIs in
     * ApiUrls go to that server; when it is unset the build is RELEASE with production URLs.
     */
    const val API_BASE_URL_PROPERTY = "app.api.baseUrl"

    /** The development server's base URL without a trailing slash, or null when none is set. */
    val apiBaseUrl: String?
        get() = System.getProperty(API_BASE_URL_PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    val instance: BuildEnvironment get() = this

    /**
     * Read on every access, so setting the property at start switches the variant.
     */
    val buildType: BuildVariant
        get() = if (apiBaseUrl != null) BuildVariant.DEV else BuildVariant.RELEASE

    @JvmName("buildTypeNow")
    fun getBuildType(): BuildVariant = buildType

    /** True for the production build: real inquiries and no debug aids. */
    val isEnabled: Boolean get() = buildType == BuildVariant.RELEASE

    @JvmName("isEnabledNow")
    fun isEnabled(): Boolean = isEnabled

    val isDev: Boolean get() = buildType == BuildVariant.DEV
    val isStaging: Boolean get() = buildType == BuildVariant.STAGING

    fun isRelease(): Boolean = isEnabled
    fun isDebug(): Boolean = !isEnabled
    fun isBeta(): Boolean = isStaging
}
