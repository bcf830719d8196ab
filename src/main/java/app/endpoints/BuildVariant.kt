/*
 * Build variant choices, with NONE alongside the release, dev and staging values.
 */
package app.endpoints

enum class BuildVariant { RELEASE, DEV, STAGING, NONE }
