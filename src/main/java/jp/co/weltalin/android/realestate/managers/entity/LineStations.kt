/*
 * Holds a line company, line and station together.
 */
package jp.co.weltalin.android.realestate.managers.entity

/**
 * All three parts start as fresh default instances, not null.
 */
class LineStations {
    var lineCompany: LineCompany? = LineCompany()
    var line: Line? = Line()
    var station: Station? = Station()

    companion object {
        // Sets only the line's code and name. The company and station remain default instances.
        fun createLine(code: String, name: String): LineStations {
            val lineStation = LineStations()
            val line = Line()
            line.code = code
            line.name = name
            lineStation.line = line
            return lineStation
        }

        // Sets only the station's code and name. The company and line remain default instances.
        fun createStation(code: String, name: String): LineStations {
            val lineStation = LineStations()
            val station = Station()
            station.code = code
            station.name = name
            lineStation.station = station
            return lineStation
        }
    }
}
