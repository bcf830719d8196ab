/*
 * Shows a bubble level. Accelerometer and magnetometer readings are turned into pitch and roll,
 * and a timer copies them every 200 ms into a custom view. That view draws a ball inside a ring
 * gauge and prints the combined tilt in degrees. onSensorChanged writes pitch and roll, the timer
 * task posts them through the handler to LevelBallView.setTilt, and onDraw both renders and
 * updates the angle text, range message and reset button. The reset button stores the ball's
 * current pixel offset from the centre, which later draws add back so that pose reads as zero.
 * onResume registers the sensors and starts the timer, and onPause undoes both, so the two must
 * alternate.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask

import jp.co.weltalin.android.realestate.R

import app.endpoints.PageScreen
import app.search4.AppConfig
import app.util2.SearchViewHelper

class HorizontalMeasurementFragment : TopChildFragment(), SensorEventListener {
    private var rootView: View? = null
    private var sensorManager: SensorManager? = null

    /**
     * Set while at least one listener is registered, so onPause unregisters only when something
     * was registered; onResume also reads them to decide whether both sensor types exist.
     */
    private var magneticRegistered = false
    private var accelRegistered = false

    private var ballView: LevelBallView? = null

    /**
     * Latest angles in degrees, written by onSensorChanged and read by the timer task; they stay 0
     * until a sensor event arrives.
     */
    private var pitch = 0f
    private var roll = 0f
    private var timer: Timer? = null
    private val updateIntervalMs = 200
    /**
     * Timer tasks run off the main thread, so view updates are posted through this handler instead
     * of touching the view directly.
     */
    private val handler = Handler()

    /**
     * The 4x4 size is accepted by SensorManager.getRotationMatrix, remapCoordinateSystem and
     * getOrientation.
     */
    private val matrixSize = 16
    private val rotationMatrix = FloatArray(matrixSize)
    private val remappedMatrix = FloatArray(matrixSize)
    private val inclinationMatrix = FloatArray(matrixSize)
    private val orientationValues = FloatArray(3)
    private var magneticValues = FloatArray(3)
    private var accelValues = FloatArray(3)

    private var angleText: TextView? = null
    private var maxText: TextView? = null
    private var resetButton: LinearLayout? = null
    private var resetText: TextView? = null

    /**
     * Hold pixel offsets copied from LevelBallView.saveOffsets, not angles; onDraw adds them to
     * the ball position to shift the zero point.
     */
    private var savedPitch: BigDecimal = BigDecimal("0")
    private var savedRoll: BigDecimal = BigDecimal("0")
    /**
     * Makes sure at most one unsupported-device dialog is shown per fragment instance, even across
     * repeated resumes.
     */
    private var dialogShown: Boolean = false

    private var alertDialog: AlertDialog? = null

    private val resetClickListener = View.OnClickListener { view -> onResetClick(view) }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    /**
     * Converts radians to degrees and rounds half-up to 6 places, e.g. 0.5 rad gives 28.64788975…
     * and then 28.647890.
     */
    private fun roundDegrees(value: Float): Float {
        return BigDecimal(Math.toDegrees((value).toDouble())).setScale(6, BigDecimal.ROUND_HALF_UP).toFloat()
    }

    /**
     * Each event replaces only its own sensor's copy, so the orientation below always combines the
     * newest reading of each type.
     */
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_MAGNETIC_FIELD -> {
                magneticValues = event.values.clone()
            }
            Sensor.TYPE_ACCELEROMETER -> {
                accelValues = event.values.clone()
            }
        }

        if( magneticValues != null && accelValues != null ){
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magneticValues)
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedMatrix)
            SensorManager.getOrientation(remappedMatrix, orientationValues)

            // getOrientation puts pitch in index 1 and roll in index 2, in radians.
            pitch = roundDegrees(orientationValues[1])
            roll = roundDegrees(orientationValues[2])
        }
    }

    /**
     * Inner class, so it can read and write the fragment's text views, reset button and saved
     * offsets.
     */
    inner class LevelBallView : View {
        private var tiltX = 0f
        private var tiltY = 0f
        private var paused = false

        private val paint = Paint()
        private var levelBitmap: Bitmap? = null
        /**
         * Offset of the uncalibrated ball position from the centre, recomputed on every draw so
         * saveOffsets captures the latest frame.
         */
        private var offsetX: BigDecimal = BigDecimal("0")
        private var offsetY: BigDecimal = BigDecimal("0")

        override fun onDraw(canvas: Canvas) {
            if (paused) {
                return
            }

            // The bitmap is resized to one eighth of the canvas in each dimension, and its size
            // feeds maxSize and the ball's top-left position.
            levelBitmap = Bitmap.createScaledBitmap(levelBitmap!!, canvas.width / 8, canvas.height / 8, false)

            val radius = (canvas.width / 2).toFloat()
            val radiusY = (canvas.height / 2).toFloat()

            // Gauge radius in pixels, kept short of the canvas half-width by half the bitmap
            // height so the ball stays inside the view.
            val maxSize = radius - levelBitmap!!.height / 2
            // Together with the 1000000 factor below this gives maxSize/20 pixels per degree, so
            // 20° of tilt reaches the outer ring.
            val mapX = BigDecimal.valueOf(maxSize.toDouble()).divide(BigDecimal.valueOf(20000000), 10, BigDecimal.ROUND_HALF_UP)
            val mapY = BigDecimal.valueOf(maxSize.toDouble()).divide(BigDecimal.valueOf(20000000), 10, BigDecimal.ROUND_HALF_UP)


            // 傾き角度を円内の座標に変換する
            val x = (mapX.multiply(BigDecimal.valueOf((-tiltY * 1000000).toDouble()))).add(BigDecimal.valueOf(radius.toDouble()))
            // Roll drives the horizontal axis with its sign flipped and pitch drives the vertical
            // axis; e.g. maxSize 300 and roll -10° give x = radius + 150.
            val y = (mapY.multiply(BigDecimal.valueOf((tiltX * 1000000).toDouble()))).add(BigDecimal.valueOf(radiusY.toDouble()))

            // Adding the saved offsets makes the pose captured at reset land on the centre.
            var meterXY = x.add(savedPitch)
            var meterYX = y.add(savedRoll)
            // Offsets are measured from the uncalibrated position, so saving them again always
            // recalibrates against raw tilt.
            offsetX = BigDecimal.valueOf(radius.toDouble()).subtract(x)
            offsetY = BigDecimal.valueOf(radiusY.toDouble()).subtract(y)

            // distance is the calibrated distance from the centre and degrees converts it back at
            // 20° per maxSize, before any clamping, so the text can exceed 20.
            var distance = Math.sqrt(Math.pow(meterXY.subtract(BigDecimal.valueOf(radius.toDouble())).toDouble(), 2.0) + Math.pow(meterYX.subtract(BigDecimal.valueOf(radiusY.toDouble())).toDouble(), 2.0))
            var degrees = (distance * 20 / maxSize)
            var rawDistance = Math.sqrt(Math.pow(x.subtract(BigDecimal.valueOf(radius.toDouble())).toDouble(), 2.0) +
                                            Math.pow(y.subtract(BigDecimal.valueOf(radiusY.toDouble())).toDouble(), 2.0))
            // Uncalibrated tilt, which works out to about sqrt(pitch² + roll²); pitch 60 and roll
            // 80 give 100, so the out-of-range branch runs.
            var degreesChange = (rawDistance * 20 / maxSize)


            // Past 90° of raw tilt the reading shows "-", the range message appears and reset is
            // disabled, so no offset can be captured there.
            if (degreesChange > 90.0) {
                resetButton?.setOnClickListener(null)
                resetText?.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tool_horizontal_reset_click_false))
                angleText!!.setText(
                        HtmlCompat.fromHtml("傾き <B><BIG><BIG><font color=\"#c80808\">-</font></BIG></BIG></B>度",
                                HtmlCompat.FROM_HTML_MODE_COMPACT)
                )
                canvas.drawText("", radius, radiusY, paint)
                maxText!!.setText("測定は端末の垂直までの範囲になります")
                maxText!!.visibility = View.VISIBLE
                return
            }
            // Back in range the reset listener and its colour are restored on every frame.
            resetButton?.setOnClickListener(resetClickListener)
            resetText?.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tool_horizontal_reset_click_true))
            maxText!!.visibility = View.GONE

            val maxOrig = maxSize
            // Only the drawn position is clamped: the ball stops at the outer ring while the angle
            // text keeps the full value.
            if (distance > maxOrig)
                distance = maxOrig.toDouble()

            // The ball keeps the direction of the calibrated point, placed at the clamped distance
            // from the centre.
            val angle = Math.atan2(
                    meterYX.subtract(BigDecimal.valueOf(radiusY.toDouble())).toDouble(),
                    meterXY.subtract(BigDecimal.valueOf(radius.toDouble())).toDouble()
            )
            val ballX = (BigDecimal.valueOf((Math.cos(angle) * distance))).add(BigDecimal.valueOf(radius.toDouble()))
            val ballY = (BigDecimal.valueOf((Math.sin(angle) * distance))).add(BigDecimal.valueOf(radiusY.toDouble()))
            // Drawing starts at the bitmap's top-left corner, so half its size is subtracted to
            // centre it on the ball point.
            val planeX = ballX.subtract(BigDecimal.valueOf((levelBitmap!!.width / 2).toLong())).toFloat()
            val planeY = ballY.subtract(BigDecimal.valueOf((levelBitmap!!.height / 2).toLong())).toFloat()

            paint.style = Paint.Style.STROKE
            paint.setARGB(200, 0, 255, 0)
            paint.strokeWidth = 7f
            paint.isAntiAlias = true

            // The fill style replaces the stroke style set just above, while the stroke width and
            // antialiasing carry over to the ring outlines.
            paint.style = Paint.Style.FILL
            paint.setARGB(255, 191, 254, 25)
            canvas.drawCircle(radius, radiusY, maxSize, paint)

            paint.style = Paint.Style.STROKE
            paint.setARGB(125, 0, 0, 0)
            canvas.drawCircle(radius, radiusY, maxSize, paint)

            // Rings at 3/4, 1/2 and 1/4 of maxSize, which at 20° per maxSize mark 15°, 10° and 5°.
            canvas.drawCircle(radius, radiusY, (maxSize) - ((maxSize)-(maxSize/2))/2, paint)
            canvas.drawCircle(radius, radiusY, (maxSize/2), paint)
            canvas.drawCircle(radius, radiusY, ((maxSize/2)) / 2, paint)

            val seekCanvasDuration = 15
            var i = 0
            // Puts a dot every 15 px along the four axes, running from the 1/4 ring out to the
            // outer ring.
            while (i < (maxSize - (maxSize/2) / 2)) {
                if( 0 == i % seekCanvasDuration ) {
                    canvas.drawPoint(radius, radiusY + (maxSize / 2) / 2 +i, paint)
                    canvas.drawPoint(radius, radiusY - (maxSize / 2) / 2 -i, paint)
                    canvas.drawPoint(radius + (maxSize / 2) / 2 +i, radiusY, paint)
                    canvas.drawPoint(radius - (maxSize / 2) / 2 -i, radiusY, paint)
                }
                i++
            }

            // drawBitmap uses this paint's alpha, so the ball is drawn partly transparent.
            paint.setARGB(200, 0, 0, 0)
            canvas.drawBitmap(levelBitmap!!, planeX, planeY, paint)

            // Shows the calibrated angle rounded half-up to one decimal.
            angleText!!.setText(
                    HtmlCompat.fromHtml("傾き <B><BIG><BIG><font color=\"#c80808\">" + BigDecimal.valueOf(degrees).setScale(1, BigDecimal.ROUND_HALF_UP) + "</font></BIG></BIG></B>度",
                            HtmlCompat.FROM_HTML_MODE_COMPACT)
            )
        }

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
            levelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.level_instrument)
        }

        /**
         * Called from the timer every 200 ms; invalidate schedules onDraw, which also updates the
         * fragment's text and button.
         */
        fun setTilt(x: Float, y: Float) {
            tiltX = x
            tiltY = y
            invalidate()
        }

        /**
         * The invalidate makes the next onDraw return early, so the gauge and ball are not redrawn
         * while paused.
         */
        fun pause() {
            paused = true
            invalidate()
        }

        /**
         * No redraw here; the next setTilt from the restarted timer invalidates the view.
         */
        fun resume() {
            paused = false
        }

        /**
         * Stores the offsets from the last drawn frame, so later frames measure tilt relative to
         * this pose.
         */
        fun saveOffsets() {
            savedPitch = offsetX
            savedRoll = offsetY
        }
    }

    /**
     * Zero delay, so the view gets its first update as soon as the timer starts.
     */
    private fun startTimer() {
        timer = Timer(false)
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                handler.post {
                    ballView!!.setTilt(pitch, roll)
                }
            }
        }, 0, updateIntervalMs.toLong())
    }

    /**
     * Assumes startTimer ran first; onResume always calls it before onPause can.
     */
    private fun stopTimer() {
        timer!!.cancel()
        timer = null
    }

    override fun onPause() {
        super.onPause()
        stopTimer()
        ballView?.pause()
        // Unregistering this listener removes every sensor registration made in onResume in one
        // call.
        if (magneticRegistered || accelRegistered) {
            sensorManager!!.unregisterListener(this)
            magneticRegistered = false
            accelRegistered = false
        }
    }

    /**
     * Sensors are registered and the timer restarted on every resume, matching the teardown in
     * onPause.
     */
    override fun onResume() {
        this.page = PageScreen.TOOL_HORIZONTAL_MEASUREMENT
        super.onResume()

        ballView?.resume()
        // Debug-only path that shows the unsupported dialog even on capable devices when the debug
        // helper forces it.
        if (!dialogShown && !AppConfig.isRelease && DebugFragment.helper.isToolUnavailableForced()) {
            dialogShown = true
            var title = ""
            var msg = "ご使用の端末は当ツールを利用いただけません"

            alertDialog = AlertDialog.Builder(topActivity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("戻る", this::onToolUnavailableDialogClick)
                .setCancelable(false)
                .create()
            alertDialog!!.show()
        }

        // Every sensor of each needed type in the list is registered, not only the first one
        // found.
        for (sensor in sensorManager!!.getSensorList(Sensor.TYPE_ALL)) {
            if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                sensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                magneticRegistered = true
            }
            if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
                sensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                accelRegistered = true
            }
        }
        // Without both a magnetometer and an accelerometer no orientation can be computed, so a
        // non-cancelable dialog offers only a way back.
        if (!dialogShown && !(magneticRegistered && accelRegistered)) {
            dialogShown = true
            var title = ""
            var msg = "ご使用の端末は当ツールを利用いただけません"

            alertDialog = AlertDialog.Builder(topActivity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("戻る", this::onSensorMissingDialogClick)
                    .setCancelable(false)
                    .create()
            alertDialog!!.show()
        }

        // Starts even when the dialog is shown, so the view still receives updates behind it.
        startTimer()
    }

    /**
     * Returns null without creating anything when no host activity is available.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val topActivity = this.topActivity
        if (topActivity == null) {
            return null
        }

        this.page = PageScreen.TOOL_HORIZONTAL_MEASUREMENT
        // Locks the screen to portrait so the pitch and roll axes stay fixed relative to the
        // gauge; onDestroyView calls setOrientationLock.
        topActivity.lockPortrait()

        super.onCreateView(inflater, container, savedInstanceState)
        sensorManager = topActivity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Built in code and added to the layout's container instead of being inflated.
        ballView = LevelBallView(topActivity, null)

        rootView = inflater.inflate(R.layout.tool_horizontal_measurement_main, container, false)
        rootView!!.findViewById<RelativeLayout>(R.id.tool_horizontal_ball).addView(ballView)

        angleText = rootView!!.findViewById(R.id.tool_horizontal_text)
        maxText = rootView!!.findViewById(R.id.tool_horizontal_max_text)
        resetButton = rootView!!.findViewById(R.id.tool_horizontal_reset)
        // The same listener that onDraw removes and restores depending on the range.
        if (resetButton != null) {
            resetButton!!.setOnClickListener(resetClickListener)
        }
        resetText = rootView!!.findViewById(R.id.tool_horizontal_reset_text)

        return rootView
    }

    /**
     * Offsets are taken from the view's last draw, so the result depends on the most recent frame.
     */
    private fun onResetClick(view: View) {
        ballView!!.saveOffsets()
    }

    private fun onSensorMissingDialogClick(dialogInterface: DialogInterface, i: Int) {
        topActivity?.onBackPressed()
    }
    private fun onToolUnavailableDialogClick(dialogInterface: DialogInterface, i: Int) {
        topActivity?.onBackPressed()
    }

    /**
     * Dismisses a still-showing dialog so it does not outlive the view.
     */
    override fun onDestroyView() {
        alertDialog?.takeIf { it.isShowing }?.dismiss()
        alertDialog = null

        // Pairs with lockPortrait in onCreateView.
        topActivity?.setOrientationLock()
        super.onDestroyView()

        ballView?.pause()

        SearchViewHelper.recycleView(rootView)
    }

    companion object {
        /**
         * Takes no arguments; the page is already set in init.
         */
        fun newInstance(): HorizontalMeasurementFragment {
            val fragment = HorizontalMeasurementFragment()
            return fragment
        }
    }

    /**
     * Sets the page as soon as the fragment is built; onCreateView and onResume set the same value
     * again.
     */
    init {
        this.page = PageScreen.TOOL_HORIZONTAL_MEASUREMENT
    }
}
