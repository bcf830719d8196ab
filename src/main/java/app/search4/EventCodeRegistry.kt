/*
 * Keeps 24 event codes in a fixed-order read-only list, plus an unordered read-only map from each
 * of those codes to one of three event names: view_item, add_to_cart or ecommerce_purchase.
 * Iterate codes when order matters, since hashMapOf keeps none. A new code needs an entry in both,
 * or eventNames returns null for it.
 */
package app.search4

import java.util.Collections

object EventCodeRegistry {
    val codes: List<String> = Collections.unmodifiableList(arrayListOf(
        "8q93nh", "ojgjpf", "qkmjwl", "cok36b", "2eukwn",
        "o4zq8e", "jzcpkm", "jwlcwv", "62bg39", "14gjb5",
        "5o3waq", "6wipmr", "xcqt1q", "hnw24o", "ofs96o",
        "mg3dat", "h5t7rk", "24rdt8", "kzzk7j", "jvv3rc",
        "otx8mu", "7l89ec", "rtgwnz", "3rw8nq"
    ))

    val eventNames: Map<String, String> = Collections.unmodifiableMap(hashMapOf(
        "8q93nh" to "view_item", "ojgjpf" to "ecommerce_purchase", "qkmjwl" to "add_to_cart",
        "cok36b" to "view_item", "2eukwn" to "view_item", "o4zq8e" to "ecommerce_purchase",
        "jzcpkm" to "ecommerce_purchase", "jwlcwv" to "add_to_cart", "62bg39" to "add_to_cart",
        "14gjb5" to "view_item", "5o3waq" to "view_item", "6wipmr" to "ecommerce_purchase",
        "xcqt1q" to "ecommerce_purchase", "hnw24o" to "add_to_cart", "ofs96o" to "add_to_cart",
        "mg3dat" to "view_item", "h5t7rk" to "view_item", "24rdt8" to "ecommerce_purchase",
        "kzzk7j" to "ecommerce_purchase", "jvv3rc" to "add_to_cart", "otx8mu" to "add_to_cart",
        "7l89ec" to "view_item", "rtgwnz" to "ecommerce_purchase", "3rw8nq" to "add_to_cart"
    ))
}
