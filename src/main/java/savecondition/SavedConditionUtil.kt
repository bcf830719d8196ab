package savecondition

import app.listing2.SearchCondition

/**
 * This stays false after the app restarts until the condition is saved again in this session.
 */
fun SearchCondition.isSavedCondition(): Boolean {
    return SaveConditionContentV2ViewModel.savedKeys.contains(this.keyword)
}
