package jp.co.weltalin.android.realestate.views

import app.api.ContractCampaignService

/**
 * Returns the service's Result as is; callers handle failure.
 */
internal suspend fun contractCampaignTaskCoroutine(
    contractCampaignService: ContractCampaignService,
    articleKind: String?,
): Result<ContractCampaignService.TopModule> {
    return contractCampaignService.loadTopModule(articleKind)
}
