/*
 * Maps appeal item template code strings to template names. Only templateCode is public, and there
 * is no lookup function, so callers match a code against the constants themselves. Codes "1" to
 * "6" each carry a distinct name.
 */
package app.endpoints

enum class AppealTemplate(val templateCode: String, private val templateName: String) {
    APPEAL_TEMPLATE_1("1", "appealItemTemplate1"),
    APPEAL_TEMPLATE_2("2", "appealItemTemplate2"),
    APPEAL_TEMPLATE_3("3", "appealItemTemplate3"),
    APPEAL_TEMPLATE_4("4", "appealItemTemplate4"),
    APPEAL_TEMPLATE_5("5", "appealItemTemplate5"),
    APPEAL_TEMPLATE_6("6", "appealItemTemplate6"),
    /**
     * From here names repeat across codes: 9–12 share the slogan name, 13–16 the detail text name,
     * 17–20 the image caption name and 21–24 the image name, so a name does not identify a single
     * constant. Codes 25, 26 and 27 each have their own name.
     */
    APPEAL_TEMPLATE_9("9", "appealItemTemplateSlogan"),
    APPEAL_TEMPLATE_10("10", "appealItemTemplateSlogan"),
    APPEAL_TEMPLATE_11("11", "appealItemTemplateSlogan"),
    APPEAL_TEMPLATE_12("12", "appealItemTemplateSlogan"),
    APPEAL_TEMPLATE_13("13", "appealItemTemplateDetailText"),
    APPEAL_TEMPLATE_14("14", "appealItemTemplateDetailText"),
    APPEAL_TEMPLATE_15("15", "appealItemTemplateDetailText"),
    APPEAL_TEMPLATE_16("16", "appealItemTemplateDetailText"),
    APPEAL_TEMPLATE_17("17", "appealItemTemplateImageCaption"),
    APPEAL_TEMPLATE_18("18", "appealItemTemplateImageCaption"),
    APPEAL_TEMPLATE_19("19", "appealItemTemplateImageCaption"),
    APPEAL_TEMPLATE_20("20", "appealItemTemplateImageCaption"),
    APPEAL_TEMPLATE_21("21", "appealItemTemplateImage"),
    APPEAL_TEMPLATE_22("22", "appealItemTemplateImage"),
    APPEAL_TEMPLATE_23("23", "appealItemTemplateImage"),
    APPEAL_TEMPLATE_24("24", "appealItemTemplateImage"),
    APPEAL_TEMPLATE_25("25", "appealItemTemplateVideo"),
    APPEAL_TEMPLATE_26("26", "appealItemTemplateVR"),
    APPEAL_TEMPLATE_27("27", "appealItemTemplateGallery")
}
