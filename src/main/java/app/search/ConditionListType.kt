/*
 * Gives Gson the full List<CheckedCondition> type that erasure would otherwise hide.
 */
package app.search

import com.google.gson.reflect.TypeToken
import jp.co.weltalin.android.realestate.models.entity.CheckedCondition

class ConditionListType : TypeToken<List<CheckedCondition>>() {}
