/*
 * Serializable listing record of string fields that only its own set methods can write, since
 * every setter is private. Each method stores an empty string for null, so readers never see null.
 * Subclasses of this open class cannot write the fields directly either.
 */
package app.listing2

import java.io.Serializable

open class ListingRecord : Serializable {
    var key: String = ""
        private set
    /**
     * Both assignXid and setXidValue write this with the same null handling, so whichever runs
     * last wins.
     */
    var xid: String = ""
        private set
    var name: String = ""
        private set
    var price: String = ""
        private set
    var lineStation: String = ""
        private set
    var other: String = ""
        private set
    var kind: String = ""
        private set
    var kindGroupName: String = ""
        private set
    var url: String = ""
        private set

    // null は空文字として扱う
    fun assignXid(s: String?) {
        xid = s ?: ""
    }

    fun setKeyValue(sKey: String?) {
        key = sKey ?: ""
    }

    fun setKindValue(sKind: String?) {
        kind = sKind ?: ""
    }

    fun setKindGroupNameValue(sKindGroupName: String?) {
        kindGroupName = sKindGroupName ?: ""
    }

    fun setLineStationValue(sLineStation: String?) {
        lineStation = sLineStation ?: ""
    }

    fun setNameValue(sName: String?) {
        name = sName ?: ""
    }

    fun setOtherValue(sOther: String?) {
        other = sOther ?: ""
    }

    fun setPriceValue(sPrice: String?) {
        price = sPrice ?: ""
    }

    fun setUrlValue(sUrl: String?) {
        url = sUrl ?: ""
    }

    fun setXidValue(sXid: String?) {
        xid = sXid ?: ""
    }
}
