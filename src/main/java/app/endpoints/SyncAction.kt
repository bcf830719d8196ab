/*
 * Sync action kinds with no attached values; only their identity matters.
 */
package app.endpoints

enum class SyncAction {
    UPDATE_FROM_MY,
    SYNC_CONDITION_LOCAL_TO_MY,
    ADD_NEW_CONDITION_LOCAL,
    CHANGE_SWITCH_ALERT_CONDITION,
    CHANGE_SWITCH_SETTING_PUSH_ALL,
}
