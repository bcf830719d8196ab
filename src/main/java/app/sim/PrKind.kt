/*
 * Pairs each PR kind with its string value; only D_SIM_PR_CONTRACT lacks the pr_ prefix.
 */
package app.sim

enum class PrKind(val value : String) {
    D_SIM_PR_LIKE("pr_like"),
    D_SIM_PR_NEAR("pr_near"),
    D_SIM_PR_CONTRACT("contract"),
    D_SIM_PR_SEE("pr_see"),
    D_SIM_PR_NEW("pr_new"),
}
