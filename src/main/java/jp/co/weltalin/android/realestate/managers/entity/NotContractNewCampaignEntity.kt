/*
 * Flag and icon text for the non-contract campaign, inactive and empty by default.
 */
package jp.co.weltalin.android.realestate.managers.entity

data class NotContractNewCampaignEntity(
        var isActive: Boolean = false,
        var icon: String = "",
        var iconLabel: String = ""
)
