/*
 * Stores one MarketingAndCampaignsDataInternal in a single Room column as JSON text and reads it
 * back.
 */
package com.linecorp.line.videohub.statcollector.impl.data.local.db.converter

import androidx.room.TypeConverter
import com.linecorp.line.videohub.statcollector.impl.data.model.MarketingAndCampaignsDataInternal
import json.JsonHelper

internal class MarketingAndCampaignsDataConverter {
    @TypeConverter
    fun toMarketingAndCompaignsData(value: String): MarketingAndCampaignsDataInternal? {
        // Unlike the list converters, nothing is caught here: a null from fromJson becomes a null
        // field, and anything it throws reaches the Room read.
        return JsonHelper.fromJson(value, MarketingAndCampaignsDataInternal.serializer())
    }

    @TypeConverter
    fun toValue(type: MarketingAndCampaignsDataInternal): String {
        return JsonHelper.toJson(type, MarketingAndCampaignsDataInternal.serializer())
    }
}
