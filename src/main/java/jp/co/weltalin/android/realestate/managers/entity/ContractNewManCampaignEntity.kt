/*
 * Describes one campaign: its type, active flag, banner and icon text, link URLs, two Ult values
 * and a nested non-contract entity. Every field has a default, so a bare instance is inactive, has
 * type NONE and holds empty strings.
 */
package jp.co.weltalin.android.realestate.managers.entity

import oo.CampaignType
import vo.Ult

data class ContractNewManCampaignEntity(
        var type: CampaignType = CampaignType.NONE,
        var isActive: Boolean = false,
        var searchStyleBanner: String = "",
        var searchStyleBannerLabel: String = "",
        var banner: String = "",
        var bannerLabel: String = "",
        var icon: String = "",
        var iconLabel: String = "",
        var searchStyleBannerUrl: String = "",
        var bannerUrl: String = "",
        val bannerUlt: Ult = Ult(),
        val searchStyleBannerUlt: Ult = Ult(),
        var notContractNewManCampaign: NotContractNewCampaignEntity = NotContractNewCampaignEntity()
)
