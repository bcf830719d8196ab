/*
 * Wraps one command type and turns its string code into a JSON object with a single "command"
 * field.
 */
package command

import org.json.JSONObject

data class CommandParams(private val command: CommandType) {
    fun toJson(): String {
        val json = JSONObject()
        json.put("command", command.command)
        return json.toString()
    }
}
