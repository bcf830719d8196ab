/*
 * Enumerates the commands, each carrying the lowercase string that CommandParams writes into JSON.
 */
package command

enum class CommandType(val command: String) {
    Terminate("terminate"),
    Close("close")
}
