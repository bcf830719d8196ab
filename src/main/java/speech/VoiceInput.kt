/*
 * Runs one streaming recognition at a time. start checks recorder permission and launches a
 * TaskRunner on a private single-thread executor with a SessionListener. The listener's onStart
 * opens the recorder and a RecognizerService session, and shouldContinue reads audio, adds its
 * duration to a tracker and feeds the session, its return value deciding whether to go on.
 * onFinish or onError then releases the recorder and closes the session. Results, errors and
 * timeouts are handed to callbackExecutor, and the shared RecognizerConfig decides whether partial
 * results are posted and whether recognition goes on after a final result.
 */
package speech

import android.content.Context
import androidx.core.content.ContextCompat
import voice.capture.AudioConfig
import voice.capture.Recorder
import voice.capture.RecorderFactory
import voice.capture.RecordingSessionFactory
import audio.encode.SpeexEncoder
import feedback.SpeechFeedbackClient
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import jp.co.weltalin.android.yjvoice2.internal.apicaller.NetworkException
import jp.co.weltalin.android.yjvoice2.recognizer.PermissionNotGrantedException
import jp.co.weltalin.android.yjvoice2.recognizer.RecognizerException
import org.json.JSONException
import app.speech.RecognizerConfig
import app.task.TaskRunner
import app.task.TaskRunner.StateHolder
import app.task.TaskRunner.TaskListener
import app.task.TaskRunner.TaskState
import app.prefs.term.TermIdStore
import pcm.AudioMath
import util.VolumeTracker
import voicerecog.SpeechClientFactory
import util.AudioSource

class VoiceInput(
    dataSourceFactory: RecorderFactory,
    private val voiceRecognizerService: RecognizerService,
    private val callbackExecutor: Executor
) {
    /**
     * Handed to each TaskRunner; being single-threaded, work submitted to it runs one task after
     * another.
     */
    private val executor = Executors.newSingleThreadExecutor()
    val dataSource = DataSourceManager(dataSourceFactory)
    /**
     * Current runner, replaced by start and cleared by cancel; both are synchronized so they never
     * interleave.
     */
    private var activeRecognizer: TaskRunner? = null
    /**
     * Read once at construction; SessionListener reads timeoutMillis, continuous and resultPartial
     * from it and clears wakewordEndTime on finish or error.
     */
    val config: RecognizerConfig = voiceRecognizerService.recognizerConfig
    /**
     * These callbacks are read inside the posted lambdas, so the value present when the lambda
     * runs on callbackExecutor is used, not the one present when it was posted.
     */
    var statusCallback: StatusCallback? = null
    var resultCallback: ResultCallback? = null
    var volumeListener: VolumeListener? = null
    var listener: VoiceCallback? = null

    @Synchronized
    fun cancel() {
        activeRecognizer?.cancel()
        activeRecognizer = null
    }

    @Synchronized
    fun start() {
        // The running recognition is cancelled first, so it is stopped even if the permission
        // check below fails.
        activeRecognizer?.cancel()
        // An IllegalStateException from the recorder's permission check reaches the caller as
        // PermissionNotGrantedException, and no new runner is started.
        try {
            dataSource.recorder.ensurePermission()
        } catch (e: IllegalStateException) {
            throw PermissionNotGrantedException()
        }
        // Created only after the permission check, since its constructor reads the recorder format
        // to size its byte limits.
        val listener = SessionListener(
            maxRecognizeSizeInMillis = 3200,
            minRecognizeSizeInMillis = 80
        )
        activeRecognizer = TaskRunner.Factory
            .create(executor)
            .start(listener, 40L)
    }

    /**
     * False when start has never run or cancel cleared the runner; otherwise it follows the
     * runner's own running flag.
     */
    fun isActive(): Boolean = activeRecognizer?.isRunning ?: false

    inner class SessionListener(maxRecognizeSizeInMillis: Int, minRecognizeSizeInMillis: Int) : TaskListener {
        /**
         * Size requested on each read, converted by AudioMath from 3200 ms at the recorder's
         * sample rate and bit depth.
         */
        private val maxBytes: Int = millisToBytes(
            dataSource.recorder.format,
            maxRecognizeSizeInMillis
        )
        /**
         * Byte count for 80 ms, passed to startSession as the frame size.
         */
        private val minBytes: Int = millisToBytes(
            dataSource.recorder.format,
            minRecognizeSizeInMillis
        )
        /**
         * Built with config.timeoutMillis and given the duration of every buffer read; its
         * isTimedOut result ends the loop.
         */
        private val volumeTracker = VolumeTracker(config.timeoutMillis)
        /**
         * Both are assigned in onStart; onError checks isInitialized because a failure can arrive
         * before they are set.
         */
        private lateinit var recognizerSession: RecognizerService.Session
        private lateinit var openedDataSource: Recorder

        override fun onError(state: StateHolder, t: Throwable) {
            // If any cleanup step throws, notifyFailure(state, t) is skipped and the cleanup error
            // is reported instead.
            runCatching {
                config.wakewordEndTime = null
                if (::openedDataSource.isInitialized) {
                    openedDataSource.close()
                }
                this@VoiceInput.dataSource.release()
                if (::recognizerSession.isInitialized) {
                    // A failing session close is swallowed here so notifyFailure still reports the
                    // original error t.
                    runCatching {
                        recognizerSession.close()
                    }
                }
                notifyFailure(state, t)
            }.exceptionOrNull()?.also {
                notifyFailure(state, it)
            }
        }

        /**
         * Only the four listed task states post an error; any other state drops it without a
         * callback.
         */
        private fun notifyFailure(state: StateHolder, e: Throwable) {
            if (
                state.state in arrayOf(
                    TaskState.New,
                    TaskState.Running,
                    TaskState.Stopped,
                    TaskState.Canceled
                )
            ) {
                postError(e.toRecognizerException())
            }
        }

        @Throws(JSONException::class)
        override fun shouldContinue(state: StateHolder): Boolean {
            // The buffer's audio duration, computed from its remaining bytes, is what advances the
            // tracker.
            val buffer = openedDataSource.readBuffer(maxBytes)
            volumeTracker.add(
                bytesToMillis(
                    openedDataSource.format,
                    size = buffer.remaining()
                )
            )
            // Stop once the tracker reports that its time limit has been reached
            if (volumeTracker.isTimedOut()) {
                // The timeout is announced only while Running, but the loop stops in every state.
                if (state.state == TaskState.Running) {
                    postSpeechTimeOut()
                }
                return false
            }
            // The volume listener gets the same buffer after feed and rewinds it before reading. A
            // null result skips every callback and the loop goes on.
            recognizerSession
                .feed(buffer)
                ?.let { result ->
                    volumeListener?.also { listener ->
                        with(VolumeListener) { listener.notifyVolumeChanged(buffer) }
                    }
                    // Speech and result callbacks fire only while Running; in other states audio
                    // is still fed.
                    if (state.state == TaskState.Running) {
                        if (result.isSpeechStart) {
                            statusCallback?.onSpeechStart()
                        }
                        if (result.isSpeechEnd) {
                            statusCallback?.onSpeechEnd()
                        }
                        if (result.isFinal) {
                            postFinalResult(result)
                            // A final result ends the loop unless continuous is true; null counts
                            // as false, so continuous = null posts the result and returns false.
                            return config.continuous == true
                        } else if (config.resultPartial) {
                            // Reached only for a non-final result when resultPartial is set.
                            postPartialResult(result)
                        }
                    }
                }
            return true
        }

        @Throws(JSONException::class)
        override fun onFinish(state: StateHolder) {
            // The wake-word end time is cleared, the data source released and the recorder closed
            // before the session is terminated.
            config.wakewordEndTime = null
            this@VoiceInput.dataSource.release()
            openedDataSource.close()
            try {
                // Only a Stopped task asks the session for a last result, so a Canceled one gets
                // none. If terminate throws, the finally block still closes the session and ends
                // listening, and the exception leaves onFinish.
                if (state.state == TaskState.Stopped) {
                    postFinalResult(recognizerSession.terminate())
                }
            } finally {
                // A failing close is ignored so statusCallback.onListeningEnd is still reached.
                runCatching {
                    recognizerSession.close()
                }
                statusCallback?.onListeningEnd()
            }
        }

        @Throws(JSONException::class)
        override fun onStart(state: StateHolder) {
            // onListeningStart fires before the recorder opens, so it precedes any recorder failure.
            statusCallback?.onListeningStart()
            openedDataSource = this@VoiceInput.dataSource.recorder.start()
            // The format comes from the opened recorder, and minBytes, the 80 ms byte count, is
            // the frame size.
            recognizerSession = voiceRecognizerService.startSession(
                sampleRate = openedDataSource.format.sampleRate,
                sampleBit = openedDataSource.format.sampleBit,
                frameSize = minBytes
            )
        }

        private fun postError(exception: RecognizerException) {
            // Runs on callbackExecutor, which is the main thread when the instance comes from the
            // factory.
            callbackExecutor.execute {
                listener?.onError(exception)
            }
        }

        private fun postSpeechTimeOut() {
            callbackExecutor.execute {
                // A speech timeout is reported through VoiceCallback.onFinish, not as an error.
                listener?.onFinish()
            }
        }

        private fun postPartialResult(result: RecognitionResult) {
            callbackExecutor.execute {
                resultCallback?.onPartialResult(result)
            }
        }

        private fun postFinalResult(result: RecognitionResult) {
            callbackExecutor.execute {
                listener?.onResult(result)
            }
        }

        /**
         * A NetworkException keeps its status code; any other throwable becomes a ServerException
         * with it as cause.
         */
        private fun Throwable.toRecognizerException() = when (this) {
            is NetworkException -> RecognizerException.ServerException(statusCode, this)
            else -> RecognizerException.ServerException(cause = this)
        }

        /**
         * Both conversions pass the recorder's sample rate and bit depth values to AudioMath.
         */
        private fun millisToBytes(format: Recorder.Format, timeMillis: Int): Int = AudioMath.millisToBytes(
            sampleRate = format.sampleRate.value,
            sampleBit = format.sampleBit.value,
            timeMillis = timeMillis
        )
        private fun bytesToMillis(format: Recorder.Format, size: Int): Int = AudioMath.bytesToMillis(
            sampleRate = format.sampleRate.value,
            sampleBit = format.sampleBit.value,
            size = size
        )
    }

    /**
     * Builds the collaborators: a recording session factory from audioConfig, the Speex encoder
     * factory, speech and feedback clients sharing one AudioSource, and a term id store, all
     * handed to JsonFieldReader as the RecognizerService.
     */
    companion object Factory {
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            applicationData: AppData,
            recognizerConfig: RecognizerConfig = RecognizerConfig(),
            audioConfig: AudioConfig = AudioConfig()
        ): VoiceInput {
            val userDevice = AudioSource(context)
            val dataSourceFactory = RecordingSessionFactory(
                context,
                audioConfig
            )
            val encoderFactory = SpeexEncoder.factory
            val speechClientFactory = SpeechClientFactory(userDevice = userDevice)
            val termIdStore = TermIdStore(context)
            val statFeedbackClient = SpeechFeedbackClient(userDevice = userDevice)
            val voiceRecognizerService = JsonFieldReader(
                applicationData,
                recognizerConfig,
                encoderFactory,
                speechClientFactory,
                termIdStore,
                statFeedbackClient,
                userDevice
            )
            // Callbacks are posted to the main thread's executor.
            val executor = ContextCompat.getMainExecutor(context)
            return VoiceInput(
                dataSourceFactory,
                voiceRecognizerService,
                executor
            )
        }
    }
}
