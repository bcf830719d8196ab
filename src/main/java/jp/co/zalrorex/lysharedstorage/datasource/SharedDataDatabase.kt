package jp.co.zalrorex.lysharedstorage.datasource

import o7.q_2

/**
 * Abstract, so it cannot be instantiated directly; instances come from a subclass.
 */
abstract class SharedDataDatabase: q_2() {

    /**
     * The empty companion object lets extension functions be declared on
     * SharedDataDatabase.Companion.
     */
    companion object
}
