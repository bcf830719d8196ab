/*
 * Single-constant enum that pairs D_SIM with its string value.
 */
package app.sim

enum class SimpleKind(val value : String) {
    D_SIM("d_sim")
}
