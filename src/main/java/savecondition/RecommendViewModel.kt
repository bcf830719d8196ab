/*
 * Builds a combined recommendation list by going through six estate categories in a fixed order.
 * For each category it loads a preset search condition, calls the recommend service and removes
 * listings the user has already favorited or viewed. It keeps at most twelve listings per
 * category. Loading, error and result state live in private mutable holders that are exposed as
 * read-only LiveData. handleJump either consumes a pending jump or starts this whole request.
 */
package savecondition

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.estate.ui.PropertyItem
import app.extensions.asyncDefault
import app.extensions.connectionError
import app.extensions.ResourceUtils
import app.extensions.isNoImageUrl

import app.extensions.launchMain
import app.extensions.orEmpty
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import app.search5.PresetConditionManager
import app.estate.search.RecommendService

class RecommendViewModel(val service: RecommendService) : ViewModel() {

    private val loadingHolder: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    private val errorHolder: MutableLiveData<Throwable?> by lazy { MutableLiveData<Throwable?>() }
    private val resultHolder: MutableLiveData<List<PropertyItem>> by lazy { MutableLiveData<List<PropertyItem>>() }
    val errorLiveData: LiveData<Throwable?> get() = errorHolder
    val resultLiveData: LiveData<List<PropertyItem>> get() = resultHolder
    val loadingLiveData: LiveData<Boolean> get() = loadingHolder
    private val conditionTypes =
        listOf(
            EstateCategory.RENTAL,
            EstateCategory.NEW_APARTMENT,
            EstateCategory.USED_APARTMENT,
            EstateCategory.NEW_HOUSE,
            EstateCategory.USED_HOUSE,
            EstateCategory.LAND
        )

    /**
     * Replaced by every request so the running load can be cancelled; the loop below stops at its
     * next isActive check.
     */
    var job: Job = Job()
        private set

    var jumpPending = false
    var isSkipRecommend = false

    fun postError(e: Throwable?) {
        errorHolder.value = e
    }

    private fun filterByCondition(context: Context, listInfoItem: List<PropertyItem>): List<PropertyItem> {
        val result = mutableListOf<PropertyItem>()
        for (item in listInfoItem) {
            if (matchesCondition(context, item)) result.add(item)
        }
        return result
    }

    /**
     * New apartments are judged by their first image URL, all other types by the title of their
     * first item.
     */
    fun filterValidItems(listEstateInfoItem: List<PropertyItem>): List<PropertyItem> {
        return listEstateInfoItem.filter {
            if (it.typeCode == EstateType.NEW_APARTMENT.code)
                !it.imageUrls.firstOrNull().isNoImageUrl
            else
                !it.items.firstOrNull()?.title.isNoImageUrl
        }
    }

    private fun matchesCondition(context: Context, item: PropertyItem): Boolean {
        // Without a database manager the item is treated as not matching and dropped; both stores
        // are reread for every item filtered.
        val favoriteTable = ResourceUtils.getDatabaseManager(context)?.projectStore ?: return false
        val viewHistoryStore = ResourceUtils.getDatabaseManager(context)?.recentListingStore ?: return false
        val isRental = item.typeCode == EstateType.RENTAL.code
        val isNewApartment = item.typeCode == EstateType.NEW_APARTMENT.code
        val excludeIdList = favoriteTable.all
            .mapNotNull { it.crossId }
            .plus(viewHistoryStore.findAll().mapNotNull { it.crossId })
        if (isNewApartment) {
            return !excludeIdList.contains(item.propertyId)
        }
        // 先頭の部屋のみで判定する
        val firstInfo = item.items.firstOrNull() ?: return true
        return if (isRental) {
            // A rental is dropped if its property ID or any of its ad IDs is a favorite or in the
            // view history.
            listOfNotNull(
                firstInfo.brand,
                *firstInfo.categories.toTypedArray()
            ).none { propertyID -> excludeIdList.contains(propertyID) }
        } else {
            !excludeIdList.contains(firstInfo.propertyId)
        }
    }

    /**
     * A pending jump is consumed once, clearing the flag, and runs the detail callback instead of
     * loading recommendations.
     */
    fun handleJump(context: Context, prefecture: Prefecture?, onJumpDetail: () -> Unit) {
        if (jumpPending) {
            jumpPending = false
            onJumpDetail()
        } else if (!jumpPending) {
            requestRecommendByService(context, prefecture)
        }
    }
    fun requestRecommendByService(context: Context, prefecture: Prefecture?) {
        val result = mutableListOf<PropertyItem>()

        loadingHolder.value = true

        job = launchMain {
            // Categories are fetched one after another; a category with no preset result or no
            // search condition is skipped.
            for (type in conditionTypes) {
                val manager = asyncDefault {
                    PresetConditionManager().getUtilizationCondition(context, type.type, prefecture)
                }

                val conditionResult = manager.await() ?: continue
                val searchCondition = conditionResult.condition ?: continue

                if (!isActive) {
                    // 処理中断された場合
                    break
                }

                // Failures other than a connection error are ignored and the loop moves on to the
                // next category.
                val recommendResult = asyncDefault {
                    service.requestRecommendApi(
                        searchCondition,
                        conditionResult.urlParam as HashMap<String, String>,
                        type.type,
                        prefecture
                    )
                }.await()
                if (recommendResult.isSuccess) {
                    val sourceItems = recommendResult.getOrNull().orEmpty()
                    val filteredL = filterByCondition(context, sourceItems)
                    // Caps each category's contribution, e.g. 20 of 30 results pass the filter and
                    // 12 are added, so six categories give at most 72 items.
                    result.addAll(filteredL.take(12))
                } else if (recommendResult.exceptionOrNull() == connectionError) {
                    launchMain {
                        errorHolder.value = connectionError
                    }
                    break
                }
            }
            // Runs after the loop ends or breaks, so the result, possibly empty, is always posted
            // and loading is cleared.
            launchMain {
                resultHolder.value = result
                loadingHolder.value = false
            }
        }
    }
}
