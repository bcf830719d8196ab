/*
 * Holds five mutable label texts, each starting as an empty string rather than null.
 */
package app.listing2

class LabelSet{

    var zoneNameLabelText: String = ""

    var bigAreaCityNameLabelText: String = ""

    var oazaObjNameLabelText: String = ""

    var areaObjNameLabelText: String = ""

    var areaObjType3NameLabelText: String = ""
}
