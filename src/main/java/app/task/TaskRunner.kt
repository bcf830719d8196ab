/*
 * Runs a listener-driven loop on an executor and polls a volatile shared state so other threads
 * can pause or cancel it. start submits one Runnable. The Runnable calls onStart, then on each
 * iteration marks a tick, reports Running/Paused changes through onPause and onResume, and asks
 * shouldContinue whether to go on. Throttle sleeps so that iterations begin about interval
 * milliseconds apart. The loop ends once the state is neither Running nor Paused and then calls
 * onFinish; any throwable is reported, passed to onError and sets Finished.
 */
package app.task

import diagnostics.Diagnostics
import org.json.JSONException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 基于任意提供的 [ExecutorService] 线程池来运行后台任务。
 * 在任务暂停和恢复时通知监听器。
 */
class TaskRunner(private val executor: ExecutorService) {

    /** 后台任务的状态。 */
    private val state = StateHolder()

    /** 用于取消后台任务的函数。 */
    fun cancel() {
        // The loop reads state without this lock and relies on the Volatile field, so it exits at
        // its next condition check, after any sleep already under way.
        synchronized(state) { state.state = TaskState.Canceled }
    }

    /** 启动后台任务。 */
    fun start(listener: TaskListener, interval: Long): TaskRunner {
        // A runner starts only from New: any later call, even after it finished, returns this
        // without submitting work.
        if (state.state !== TaskState.New) return this
        state.state = TaskState.Running
        executor.execute(
            object : Runnable {
                override fun run() {
                    try {
                        listener.onStart(state)
                        val throttle = Throttle()
                        val transition = StateTransition(state.state, listener)
                        // Paused keeps the loop alive, while Canceled, Stopped or Finished set by
                        // any thread end it.
                        while (isRunning || isPaused) {
                            throttle.markTick()
                            // Passing the latest state fires onPause once on Running to Paused and
                            // onResume once on Paused to Running.
                            transition.transitionTo(state.state)
                            if (transition.current === TaskState.Paused) {
                                // While paused, the loop sleeps out the interval and polls again
                                // without calling shouldContinue.
                                throttle.pace(interval)
                                continue
                            }
                            if (!listener.shouldContinue(state)) {
                                state.state = TaskState.Finished
                                break
                            }
                            // Skips the sleep if the state changed during shouldContinue, so after
                            // a cancel the loop exits at once.
                            if (state.isRunning) {
                                // Throttle only if we expect to run the task next
                                throttle.pace(interval)
                            }
                        }
                        listener.onFinish(state)
                    } catch (t: Throwable) {
                        // Also catches the InterruptedException from Throttle sleeping, so an
                        // interrupted runner ends through onError.
                        Diagnostics.Companion.getInstance().report(t)
                        listener.onError(state, t)
                        // Set after onError, so the listener still sees the state the task failed
                        // in.
                        state.state = TaskState.Finished
                    }
                }
            },
        )
        return this
    }

    /** 任务运行器是否处于暂停状态。 */
    private val isPaused: Boolean
        get() = state.isPaused

    /** 任务是否仍在运行。 */
    val isRunning: Boolean
        get() = state.isRunning

    /** 用于接收后台任务状态变化的回调。 */
    interface TaskListener {
        /** 在循环迭代开始时被回调，返回 `false` 时结束任务。 */
        @Throws(JSONException::class)
        fun shouldContinue(state: StateHolder): Boolean

        /** 在任务结束时被回调。 */
        @Throws(JSONException::class)
        fun onFinish(state: StateHolder)

        /**
         * 在任务开始前（当首次调用 [start] 时）立即调用。
         */
        @Throws(JSONException::class)
        fun onStart(state: StateHolder)

        /** 在发生硬错误时被回调。 */
        fun onError(state: StateHolder, throwable: Throwable)

        /**
         * 在循环迭代的下一次暂停事件时被回调。
         */
        fun onPause() {
            // Nothing to do
        }

        /**
         * 在循环迭代的下一次恢复事件时被回调。
         */
        fun onResume() {
            // Nothing to do
        }
    }

    /** 后台任务的状态。 */
    enum class TaskState {
        /** 新创建的任务。 */
        New,

        /** 正在运行的任务。 */
        Running,

        /** 被取消（不会再运行）的任务。 */
        Canceled,

        /** 被暂停的任务。 */
        Paused,

        /** 被停止的任务（不会再运行）。 */
        Stopped,

        /** 结束运行的任务（不会再运行）。 */
        Finished,
    }

    /** 后台任务的状态。 */
    class StateHolder {
        /** 后台任务的当前状态。 */
        @Volatile
        var state = TaskState.New

        /** 任务是否已被暂停。 */
        val isPaused: Boolean
            get() = state === TaskState.Paused

        /** 任务是否仍在运行。 */
        val isRunning: Boolean
            get() = state === TaskState.Running
    }

    /** 对任务进行节流，以实现按间隔运行。 */
    class Throttle {
        /** 上一次的运行时间戳。 */
        private var lastTick: Long = 0

        /** 按指定间隔阻塞执行。 */
        @Throws(InterruptedException::class)
        fun pace(interval: Long) {
            // lastTick is marked at the start of the iteration, so elapsed is the work time: with
            // interval 100 and 30 ms elapsed it sleeps 70 ms, and with 150 ms elapsed it sleeps 0.
            val elapsed = System.currentTimeMillis() - lastTick
            val remaining = interval - elapsed
            Thread.sleep(if (remaining < 0) 0 else remaining)
        }

        /** 记录任务的当前运行时间。 */
        fun markTick() {
            lastTick = System.currentTimeMillis()
        }
    }

    /** 辅助类，用于跟踪任务的状态变化。 */
    class StateTransition(
        current: TaskState,
        private val listener: TaskListener?,
    ) {
        /** 当前状态。 */
        var current: TaskState = current
            private set

        /** 上一个状态。 */
        private var previous: TaskState = current

        /** 转移到新的状态。 */
        fun transitionTo(next: TaskState) {
            // Called on every iteration, so when nothing changed previous equals current and
            // neither callback fires.
            previous = current
            current = next
            if (isPausing) listener?.onPause()
            if (isResuming) listener?.onResume()
        }

        /** 转换是否表示该操作已暂停。 */
        val isPausing: Boolean
            get() = previous === TaskState.Running && current === TaskState.Paused

        /** 转换是否表示该操作已恢复。 */
        val isResuming: Boolean
            get() = previous === TaskState.Paused && current === TaskState.Running
    }

    /** 任务运行器的工厂。 */
    companion object Factory {
        /** 共享的单线程线程池。 */
        private val sharedExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * 为给定的线程池创建一个 [TaskRunner]。
         */
        fun create(executor: ExecutorService): TaskRunner {
            // Each call returns a new runner whose state starts as New.
            return TaskRunner(executor)
        }
    }
}
