/*
 * Holds building and land work details as plain text fields, covering divisions, areas, utility
 * services, legal restrictions and permit numbers, with no parsing or checks.
 */
package app.listing2

class WorkDetails {
    /**
     * Only mainFacilityRemark is nullable and starts null; every other field starts empty.
     */
    var mainFacilityRemark: String? = null
    var elseBuildingOutline = ""
    var easementDiv = ""
    /**
     * Areas are strings, so no numeric format is enforced here.
     */
    var easementArea = ""
    var exceptResidenseDiv = ""
    var exceptResidenseArea = ""
    var waterWorkDiv = ""
    var sewerDiv = ""
    var gasAllElectricDiv = ""
    var setbackDiv = ""
    var setbackArea = ""
    var nationalLandLawDiv = ""
    var buildingPermitReasonDiv = ""
    var buildingStandardLawDiv = ""
    var buildingStandardLawReason = ""
    var lawRestrict = ""
    var etcLawRestrict = ""
    var buildingConfNum = ""
    var farmlandPermitNum = ""
    var developPermitNum = ""
}
