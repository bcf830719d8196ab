/*
 * Five named lifecycle phases, from NONE through CREATED, STARTED, PAUSED to DESTROYED.
 */
package app.tabs

enum class LifecycleState{
    NONE,
    CREATED,
    STARTED,
    PAUSED,
    DESTROYED
}
