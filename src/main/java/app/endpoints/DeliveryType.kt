/*
 * Delivery channels as mask strings. DEFAULT reuses PUSH's mask, and isBlankOrNone treats null,
 * blank and "0" alike.
 */
package app.endpoints

enum class DeliveryType(val mask: String) {
    MAIL("2"),
    PUSH("32"),
    MAIL_AND_PUSH("34"),
    NONE("0"),
    DEFAULT(PUSH.mask);

    companion object {
        fun isBlankOrNone(deliveryMask: String?) = deliveryMask.isNullOrBlank() || deliveryMask == NONE.mask
    }
}
