/*
 * Pairs a flag that enables the promotion with its display interval.
 */
package app.fido

data class LocalAuthenticationPromotionOptions(
    val promotionEnabled: Boolean,
    val displayInterval: Long
)
