package app.util2

import app.endpoints.BuildVariant

object BuildEnvironment {
    /**
     * Fixed to RELEASE, so isDev and isStaging are always false.
     */
    val buildType: BuildVariant = BuildVariant.RELEASE

    val isEnabled: Boolean = true

    val isDev: Boolean = buildType == BuildVariant.DEV
    val isStaging: Boolean = buildType == BuildVariant.STAGING
}
