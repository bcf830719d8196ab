/*
 * Wraps a lambda in an anonymous Thread subclass and applies only the options that differ from
 * their defaults, then optionally starts it.
 */
package thread

// スレッド処理に関するユーティリティ関数です。

/**
 * スレッドを生成します。<br>
 *
 */
fun createThread(
    start: Boolean = true,
    daemon: Boolean = false,
    classLoader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    block: () -> Unit): Thread {

    return object: Thread() {
        override fun run() {
            block()
        }
    }.also {
        if (daemon) it.isDaemon = true
        // Priority is applied only when positive, so the default -1 keeps the inherited priority;
        // values above Thread.MAX_PRIORITY make setPriority throw.
        if (priority > 0) it.priority = priority
        if (name != null) it.name = name
        if (classLoader != null) it.contextClassLoader = classLoader
        // Starting comes last because setting daemon status on a thread that has already started
        // throws IllegalThreadStateException.
        if (start) it.start()
    }
}
