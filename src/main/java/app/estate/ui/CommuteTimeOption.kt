package app.estate.ui

/** One commute-time choice: its label and the minutes it spans (arrays commutingTime*). */
class CommuteTimeOption {
    var name: String = ""
    var from: String = ""
    var to: String = ""
}
