package jp.co.weltalin.android.realestate.managers

/**
 * A listener the application object keeps for the process (IntentManager.listeners()).
 */
interface ManagerListener
