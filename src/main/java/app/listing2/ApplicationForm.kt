/*
 * Holds the editable state of a multi-page form, mostly as text fields that default to empty
 * strings. Two members are derived when read instead of stored: a status-and-category check and an
 * alias over the phone field.
 */
package app.listing2

import app.endpoints.EstateVisitType
import app.endpoints.OpenStatus

class ApplicationForm {
    var isSubmitted = false
    var dirty = false
    var pageIndex = 0

    var title = ""; var code = ""; var number = ""; var address = ""
    var phone = ""; var email = ""; var birthDate = ""; var bank = ""; var branch = ""
    var account = ""; var owner = ""; var reference = ""; var note = ""
    var status = ""; var agreed: Boolean? = false; var tags: MutableList<String>? = mutableListOf()
    var summary = ""; var memo = ""

    var region = ""; var district = ""; var street = ""; var building = ""; var room = ""
    var floor = ""; var kind = ""; var price = ""; var area = ""; var deposit = ""
    var fee = ""; var rent = ""; var managementFee = ""; var layout = ""
    var direction = ""; var age = ""; var period = ""; var year = ""
    val photos = mutableListOf<String>()
    val rooms = mutableListOf<KeyValueEntry>()

    var state = ""
    /**
     * Recomputed on each read, so it is true only while state matches OpenStatus.OPEN.value and
     * category matches EstateVisitType.KENGAKUKAI.code at that moment.
     */
    val isOpenKengakukai: Boolean
        get() = state == OpenStatus.OPEN.value && category == EstateVisitType.KENGAKUKAI.code

    var category = ""
    /** Service codes of the company (AppConfig.onlineViewingCode / itExplanationCode). */
    var features: MutableList<String> = ArrayList()
    var telNum: String = ""
    /** The tel under the name the company cards and call dialogs read. */
    var zipCode: String
        get() = telNum
        set(value) { telNum = value }
    var cancellationDeductionLabel: String = ""
    var name: String = ""
    var transportLabels: MutableList<String>? = ArrayList()
}
