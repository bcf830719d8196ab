package acookie

/** Whether a request is being sent. */
class RequestingFlag {
    @Volatile private var value = false
    fun get(): Boolean = value
    fun set(value: Boolean) {
        this.value = value
    }
}

/** Priority of the request being sent; -1 while idle. */
class RequestPriority {
    @Volatile private var value = -1
    fun current(): Int = value
    fun set(value: Int) {
        this.value = value
    }
}

class DebugFlag {
    private var value = false
    fun isEnabled(): Boolean = value
    fun set(value: Boolean) {
        this.value = value
    }
}

object TimeUtil {
    /** Now in epoch seconds, the unit of the stored EXPIRE. */
    fun now(): Long = System.currentTimeMillis() / 1000
}
