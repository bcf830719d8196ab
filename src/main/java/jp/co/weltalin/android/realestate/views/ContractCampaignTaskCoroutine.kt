/*
 * Requests the top module for the given article kind from the campaign service and passes its
 * Result through unchanged.
 */
package jp.co.weltalin.android.realestate.views

import app.api.NewManContractCampaignService

internal suspend fun contractCampaignTaskCoroutine(
    contractCampaignService: NewManContractCampaignService,
    articleKind: String?,
): Result<NewManContractCampaignService.TopModule> {
    return contractCampaignService.requestTopModule(articleKind)
}
