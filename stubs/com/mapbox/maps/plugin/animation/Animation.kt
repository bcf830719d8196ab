// Stand-in for the Mapbox Maps SDK v10 camera animation plugin: an ease runs a plain animator for
// the duration and sets the target camera when it ends.
package com.mapbox.maps.plugin.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

class MapAnimationOptions private constructor(val duration: Long?, val animatorListener: Animator.AnimatorListener?) {
    class Builder {
        private var duration: Long? = null
        private var animatorListener: Animator.AnimatorListener? = null
        fun duration(duration: Long) = apply { this.duration = duration }
        fun animatorListener(listener: Animator.AnimatorListener) = apply { animatorListener = listener }
        fun build() = MapAnimationOptions(duration, animatorListener)
    }
}

class CameraAnimationsPlugin internal constructor(private val map: MapboxMap) {
    private val running = mutableListOf<Animator>()

    internal fun ease(cameraOptions: CameraOptions, options: MapAnimationOptions?) {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = options?.duration ?: 300L
        animator.addListener(object : AnimatorListenerAdapter() {
            private var cancelled = false
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            // No camera change is reported while the ease runs, and a cancelled ease leaves the
            // camera where it was, while the SDK stops it midway.
            override fun onAnimationEnd(animation: Animator) {
                running.remove(animation)
                if (!cancelled) map.setCamera(cameraOptions)
            }
        })
        options?.animatorListener?.let { animator.addListener(it) }
        running.add(animator)
        animator.start()
    }

    fun cancelAllAnimators() {
        running.toList().forEach { it.cancel() }
    }
}

fun MapboxMap.easeTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null) {
    cameraAnimationsPlugin { ease(cameraOptions, animationOptions) }
}
