/*
 * Shows a compass screen whose image turns with the device heading, and fades in short captions
 * when the magnetic sensor reports low accuracy. The nested CompassSensor registers for
 * accelerometer and magnetic readings, smooths each stream with a weighted moving average,
 * combines the latest pair into a rotation matrix and hands azimuth, pitch and roll to a callback.
 * The fragment creates that sensor in onCreateView, starts it in onResume, and stops it in onPause
 * and onDestroyView, where it is also released. A blocking dialog appears when either sensor type
 * is missing, and a timer removes each caption ten seconds after it finishes appearing.
 */
package jp.co.weltalin.android.realestate.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.search4.AppConfig
import app.endpoints.PageScreen
import app.extensions.toPixels
import app.mathutil.roundFloatToInt
import app.util2.AnalyticsLogger
import java.util.ArrayDeque
import java.util.Timer
import java.util.TimerTask
import jp.co.weltalin.android.realestate.R

class CompassFragment : TopChildFragment() {
    private var rootView: RelativeLayout? = null
    private var compassSensor: CompassSensor? = null
    /**
     * Stops the missing-sensor check from showing its dialog again; nothing in this class sets it
     * back to false.
     */
    private var dialogShown = false
    private var dialog: AlertDialog? = null
    /**
     * Texts already shown as captions; this set is never cleared, so each distinct caption appears
     * only once while this fragment instance lives.
     */
    private val shownCaptions = HashSet<CharSequence>()

    init {
        this.page = PageScreen.TOOL_COMPASS
    }

    /**
     * Owns the sensor registration and the smoothing state, and reports each computed orientation
     * to its callback.
     */
    private class CompassSensor(
        context: Context,
        callback: CompassCallback
    ) {
        /**
         * Fetches the system SensorManager once and caches it in the field, so later calls reuse
         * it; the init block calls this, so sensorManager is non-null right after construction.
         */
        private fun resolveSensorManager(context: Context): SensorManager {
            if (null == sensorManager) {
                sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            }
            return sensorManager!!
        }

        /**
         * Registers one listener for both sensor types at UI rate; both streams reach the same
         * onSensorChanged, which tells them apart by sensor type.
         */
        fun startListening(context: Context) {
            val manager = resolveSensorManager(context)

            manager.registerListener(
                listener,
                manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI
            )

            manager.registerListener(
                listener,
                manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI
            )
        }

        /**
         * One unregister call removes the listener from every sensor, undoing both registrations
         * from startListening.
         */
        fun stopListening(context: Context) {
            val manager = resolveSensorManager(context)
            manager.unregisterListener(listener)
        }

        var sensorManager: SensorManager? = null
            private set

        init {
            resolveSensorManager(context)
        }

        /**
         * The fragment replaces this when onCreateView finds an existing sensor;
         * computeOrientation reads it and skips the update when it is null.
         */
        var callback: CompassCallback? = callback

        /**
         * Holds angles in degrees rounded to tenths plus the inverted 4x4 rotation matrix; the
         * fragment's callback calls reset after reading the azimuth.
         */
        class OrientationData(
            azimuthZ: Float,
            pitchX: Float,
            rollY: Float,
            deviceRotationMatrix: FloatArray
        ) {
            var azimuth = azimuthZ
            var pitch = pitchX
            var roll = rollY
            var rotationMatrix: FloatArray? = deviceRotationMatrix

            fun reset() {
                azimuth = 0f
                pitch = 0f
                roll = 0f
                rotationMatrix = null
            }
        }

        /**
         * Keeps one smoother and the latest smoothed values per sensor; each array stays null
         * until that sensor first reports.
         */
        private val listener = object : SensorEventListener {
            private val accelerometerSmoother = SampleSmoother()
            private val magneticSmoother = SampleSmoother()
            private var accelerometerValues: FloatArray? = null
            private var magneticValues: FloatArray? = null

            /**
             * Notifies the callback given to the constructor when the magnetic sensor's accuracy is low.
             */
            override fun onAccuracyChanged(
                sensor: Sensor,
                accuracy: Int
            ) {
                // ignore sensors other than magnetic
                if (Sensor.TYPE_MAGNETIC_FIELD != sensor.type) {
                    return
                }
                AnalyticsLogger.logDebug(TAG, "accuracy is $accuracy")

                // SENSOR_STATUS_ACCURACY_LOW and every lower status, such as unreliable, count as
                // low; medium and high do not trigger the callback.
                if (SensorManager.SENSOR_STATUS_ACCURACY_LOW >= accuracy) {
                    AnalyticsLogger.logDebug(TAG, "callback is  not null")
                    callback.onAccuracyLow()
                }
            }

            override fun onSensorChanged(event: SensorEvent?) {
                // ignore null or invalid event
                if (null == event) {
                    return
                }

                when (event.sensor.type) {
                    // The values are cloned because the framework may reuse an event's array for
                    // later events; each reading replaces the stored smoothed array for its
                    // sensor.
                    Sensor.TYPE_ACCELEROMETER ->
                        accelerometerValues =
                            accelerometerSmoother.smooth(
                                SampleSmoother.Sample(event.values.clone())
                            )
                    Sensor.TYPE_MAGNETIC_FIELD ->
                        magneticValues =
                            magneticSmoother.smooth(SampleSmoother.Sample(event.values.clone()))
                    else -> return
                }
                // Runs after every accelerometer or magnetic event, pairing the newest smoothed
                // values of one sensor with the last stored values of the other.
                computeOrientation(accelerometerValues, magneticValues)
            }
        }

        /**
         * Applies the rotation matrix and computes azimuth, pitch and roll
         * @param mAccelerometerData accel data
         * @param mMagnetometerData magnet data
         */
        private fun computeOrientation(
            mAccelerometerData: FloatArray?,
            mMagnetometerData: FloatArray?
        ) {
            // No orientation is computed until both sensors have reported at least once.
            if (null == mAccelerometerData || null == mMagnetometerData) {
                return
            }
            // A 16-element array makes getRotationMatrix fill a 4x4 matrix, the layout
            // Matrix.invertM expects; passing null skips the inclination matrix.
            val rotationMatrix = FloatArray(16)
            SensorManager.getRotationMatrix(
                rotationMatrix,
                null,
                mAccelerometerData,
                mMagnetometerData
            )

            val rotationMatrixInv = FloatArray(16)
            Matrix.invertM(rotationMatrixInv, 0, rotationMatrix, 0)

            val values = FloatArray(3)
            // getOrientation reads the inverted matrix and writes azimuth, pitch and roll, in
            // radians, to values[0], values[1] and values[2].
            SensorManager.getOrientation(rotationMatrixInv, values)
            val azimuth = toRoundedDegrees(values[0])
            val pitch = toRoundedDegrees(values[1])
            val roll = toRoundedDegrees(values[2])

            if (null !== callback) {
                callback!!.onOrientationChanged(
                    OrientationData(
                        azimuthZ = azimuth,
                        pitchX = pitch,
                        rollY = roll,
                        deviceRotationMatrix = rotationMatrixInv
                    )
                )
            }
        }

        /**
         * Smooths sensor samples with a linearly weighted moving average
         */
        private class SampleSmoother {
            /**
             * Ordered oldest first; a sample's position sets its weight, so the newest one counts
             * most.
             */
            private val samples = ArrayDeque<Sample>()

            fun smooth(newData: Sample): FloatArray {
                samples.add(newData)

                // Caps the window at 50: adding the 51st sample evicts and clears the oldest, so
                // at most 50 are averaged.
                val maxQueueSize = 50
                if (samples.size > maxQueueSize) {
                    samples.poll()?.clear()
                }

                val sum = doubleArrayOf(0.0, 0.0, 0.0)
                var k = 0
                // Weights k run from 1 for the oldest to n for the newest; with samples a, b, c
                // each component sums to 1a + 2b + 3c.
                for (sample in samples) {
                    k++
                    for (i in sample.values!!.indices) {
                        sum[i] += sample.values!![i] * k
                    }
                }

                // n(n+1)/2 is the sum of the weights, so three samples give a divisor of 6 and (a
                // + 2b + 3c) / 6; n is at least 1 because a sample was just added.
                val factor: Double = (samples.size + 1) * samples.size / 2.0
                val avg = doubleArrayOf(0.0, 0.0, 0.0)
                for (i in sum.indices) {
                    avg[i] = sum[i] / factor
                }
                val result = FloatArray(avg.size)
                for (i in result.indices) {
                    result[i] = avg[i].toFloat()
                }
                return result
            }

            companion object SmootherCompanion {}

            /**
             * holds the values of one sensor sample
             */
            class Sample(data: FloatArray) {
                var values: FloatArray? = data

                fun clear() {
                    values = null
                }
            }
        }

        /**
         * Scales by ten before roundFloatToInt and divides back, keeping one decimal place; for
         * example 0.5 radians is about 28.648 degrees, which becomes 286.48 before the integer
         * step and is divided by 10f after it.
         */
        private fun roundToTenth(input: Float): Float = roundFloatToInt(input * 10) / 10f

        /**
         * converts radians to degrees rounded to one decimal place
         * @param radian radian
         * @return float value
         */
        private fun toRoundedDegrees(radian: Float): Float =
            roundToTenth(radian * 180 / Math.PI.toFloat())

        /**
         * onOrientationChanged is called from computeOrientation for each event once both sensors
         * have data; onAccuracyLow is called from onAccuracyChanged.
         */
        interface CompassCallback {
            fun onOrientationChanged(data: OrientationData)
            fun onAccuracyLow()
        }

        companion object SensorManagerCompanion {
            private val TAG: String = CompassSensor::class.java.simpleName
        }
    }

    /**
     * Shows the caption with a fade-in animation unless it was already shown
     * @param sourceText text to display
     */
    private fun showCaptionAnimated(
        sourceText: CharSequence?
    ) {
        // Returns without doing anything when there is no activity, no root view, or the text is
        // null, empty or already shown.
        val context = topActivity ?: return
        val captionLayout =
            if (rootView != null) rootView!!.findViewById<View>(R.id.captionLayout) as LinearLayout else null
        captionLayout?.run {
            if (sourceText == null || sourceText.isEmpty() || shownCaptions.contains(sourceText)) {
                return
            }
            // Recorded before the animation starts, so a second low-accuracy report during the
            // fade-in does not add a duplicate view.
            shownCaptions.add(sourceText)
            val textView = createCaptionView(context, sourceText)
            // The view joins captionLayout only when the animation starts, which keeps it from
            // appearing fully opaque first; its removal is scheduled once it is fully visible.
            with(ValueAnimator.ofFloat(0f, 1f)) {
                duration = 500

                addUpdateListener { mValueAnimator ->
                    textView.alpha = mValueAnimator.animatedValue as Float
                }

                addListener(
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            textView.alpha = 0f
                            textView.visibility = View.VISIBLE

                            // add the caption
                            addView(textView)
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            textView.alpha = 1f
                            scheduleCaptionRemoval(textView)
                        }
                    }
                )

                start()
            }
        }
    }

    /**
     * Expires the caption in 10 seconds
     * @param caption view to schedule
     */
    fun scheduleCaptionRemoval(caption: View) {
        // Timer(true) makes a daemon thread; the task cancels its own timer after firing so the
        // thread ends, and posts the collapse to the main looper because views must be changed on
        // the UI thread.
        val timer = Timer(true)
        object : TimerTask() {
            override fun run() {
                timer.cancel()
                Handler(Looper.getMainLooper()).post {
                    collapseCaption(caption)
                }
            }
        }.apply {
            // Fires 10000 ms after the fade-in ends.
            timer.schedule(this, 10000)
        }
    }

    /**
     * Warns that the tool can't be used when the device lacks the sensors the compass needs
     */
    private fun checkSensorsAndWarn() {
        // Outside release builds a debug switch forces the unavailable dialog; this path replaces
        // any dialog already shown and does not check dialogShown, so it shows again on each call,
        // while setting the flag keeps the real check below from adding a second dialog.
        if (!AppConfig.isRelease() && DebugFragment.isToolUnavailableForced()) {
            dialogShown = true
            dialog?.dismiss()
            with(
                AlertDialog.Builder(topActivity)
                    .setTitle("")
                    .setMessage("ご使用の端末は当ツールを利用いただけません")
                    .setPositiveButton("戻る") { _, _ ->
                        topActivity?.onBackPressed()
                    }.setCancelable(false)
                    .create()
            ) {
                // Not cancelable, so the button, which goes back from the screen, is the only way
                // to close it; keeping the reference lets onDestroyView dismiss it.
                show()
                dialog = this
            }
        }

        // compassSensor is created in onCreateView, which runs before onResume calls this method.
        val sensorManager = compassSensor?.sensorManager
        var hasMagnet = false
        var hasAccel = false
        val sensorList = sensorManager!!.getSensorList(Sensor.TYPE_ALL)
        // Scans every sensor and stops as soon as both required types have been seen.
        for (sensor in sensorList) {
            if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                hasMagnet = true
            }
            if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
                hasAccel = true
            }
            if (hasMagnet && hasAccel) {
                break
            }
        }
        // Warns only when no dialog has been shown yet and at least one of the two sensor types is
        // absent.
        if (!dialogShown && !(hasMagnet && hasAccel)) {
            dialogShown = true
            with(
                AlertDialog.Builder(topActivity)
                    .setTitle("")
                    .setMessage("ご使用の端末は当ツールを利用いただけません")
                    .setPositiveButton("戻る") { _, _ ->
                        topActivity?.onBackPressed()
                    }.setCancelable(false)
                    .create()
            ) {
                show()
                dialog = this
            }
        }
    }

    /**
     * Stops sensor updates while the screen is in the background; onResume registers them again.
     */
    override fun onPause() {
        super.onPause()
        context?.let { ctx ->
            compassSensor?.stopListening(ctx)
        }
    }

    /**
     * The page is set again on each resume; listening starts before the check, which reads the
     * SensorManager that compassSensor cached.
     */
    override fun onResume() {
        this.page = PageScreen.TOOL_COMPASS
        context?.let { ctx ->
            compassSensor?.startListening(ctx)
        }
        checkSensorsAndWarn()
        super.onResume()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without an activity no view is created; the portrait lock taken here is released in
        // onDestroyView.
        val context = topActivity ?: return null
        context.lockPortrait()
        rootView = inflater.inflate(
            R.layout.tool_compass_main, container, false
        ) as RelativeLayout

        // When a sensor object already exists only its callback is replaced, otherwise a new one
        // is built with the same behaviour: the compass image rotates to the azimuth in degrees
        // and the data object is then reset.
        compassSensor?.let {
            it.callback = object : CompassSensor.CompassCallback {
                override fun onOrientationChanged(data: CompassSensor.OrientationData) {
                    rootView?.findViewById<View>(R.id.compassImageView)?.run {
                        rotation = data.azimuth
                    }
                    data.reset()
                }

                override fun onAccuracyLow() {
                    showCaptionAnimated(
                        "精度が低下しています。デバイスを８の字型に動かして再調整を行うと精度が向上します。"
                    )
                }
            }
        } ?: kotlin.run {
            // Construction only fetches the SensorManager; listening begins in onResume.
            compassSensor = CompassSensor(context, object : CompassSensor.CompassCallback {
                override fun onOrientationChanged(data: CompassSensor.OrientationData) {
                    rootView?.findViewById<View>(R.id.compassImageView)?.run {
                        rotation = data.azimuth
                    }
                    data.reset()
                }

                override fun onAccuracyLow() {
                    showCaptionAnimated(
                        "精度が低下しています。デバイスを８の字型に動かして再調整を行うと精度が向上します。"
                    )
                }
            })
        }
        return rootView
    }

    override fun onDestroyView() {
        // ダイアログが在れば開放
        dialog?.run {
            if (this.isShowing) {
                this
            } else {
                null
            }
        }?.dismiss()
        dialog = null

        // 画面の向き固定を解除
        topActivity?.apply {
            // Undoes the portrait lock taken in onCreateView.
            setOrientationLock()
        }
        super.onDestroyView()
        // The sensors are unregistered and the object released, so the next onCreateView builds a
        // new CompassSensor.
        context?.let { ctx ->
            compassSensor?.stopListening(ctx)
        }
        compassSensor = null
    }

    /**
     * Creates text view for display caption
     * @param context context to create Text View
     * @param caption text to show
     */
    private fun createCaptionView(
        context: Context,
        caption: CharSequence
    ): TextView {
        // Builds a full-width, wrap-height caption with 10 horizontal and 5 vertical padding
        // converted by toPixels, and 12dip white text on the gray_alpha background.
        return TextView(context).apply {
            visibility = View.VISIBLE
            setLayoutParams(
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            val px5 = 5.toPixels()
            val px10 = 10.toPixels()
            setPadding(px10, px5, px10, px5)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setBackgroundColor(ContextCompat.getColor(context, R.color.gray_alpha))
            text = caption
        }
    }

    /**
     * Collapses the caption and removes it from the caption layout
     * @param view caption view to be collapsed
     */
    private fun collapseCaption(view: View?) {
        // Does nothing if the root view or the caption view is gone by the time the timer fires.
        val captionLayout =
            if (rootView != null) rootView!!.findViewById<View>(R.id.captionLayout) as LinearLayout else null
        captionLayout?.run {
            view?.apply {
                val initialHeight = this.height
                val lp = this.layoutParams
                // Shrinks the height from its laid-out value to 1 px over one second while alpha
                // follows height divided by initialHeight; for a 40 px caption, a height of 20
                // gives alpha 0.5.
                with(ValueAnimator.ofInt(initialHeight, 1)) {
                    duration = 1000
                    addUpdateListener { mValueAnimator ->
                        val animValue = mValueAnimator.animatedValue as Int
                        this@apply.alpha = animValue.toFloat() / initialHeight
                        lp.height = animValue
                        this@apply.layoutParams = lp
                    }
                    addListener(
                        object : AnimatorListenerAdapter() {
                            // At the end the view is made transparent and gone, then removed from
                            // captionLayout, the receiver of run.
                            override fun onAnimationEnd(animation: Animator) {
                                alpha = .0f
                                visibility = View.GONE
                                removeView(this@apply)
                            }
                        }
                    )
                    start()
                }
            }
        }
    }

    companion object CompassCompanion {
        private val TAG: String = CompassFragment::class.java.simpleName

        /**
         * Creates an instance of the Compass Fragment.
         * @return Compass Fragment
         */
        fun create(): CompassFragment = CompassFragment()
    }
}
