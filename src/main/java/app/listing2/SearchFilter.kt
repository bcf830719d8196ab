package app.listing2

class SearchFilter {
    var hotSpaCost = ""
    /**
     * Costs and flags are kept as text, defaulting to empty, not numbers.
     */
    var internetCost = ""; var internetSelectFlg = ""
    var catvCost = ""; var catvSelectFlg = ""
    var blockAssociateFeeSelectDiv = ""; var blockAssociateFee = ""; var usenSelectFlg = ""; var usenCost = ""
    var hotSpaProvideDiv = ""
    var elseCosts = mutableListOf<String>()
    var hotSpaRightsCostFlg = ""; var hotSpaRentFeeFlg = ""
}
