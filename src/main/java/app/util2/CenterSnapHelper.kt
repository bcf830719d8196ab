package app.util2

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper

class CenterSnapHelper(private val cellSpacing: Int = 0): LinearSnapHelper() {
    private lateinit var layoutManager: RecyclerView.LayoutManager

    /**
     * Both helpers are built lazily from layoutManager, so it must be assigned before either is
     * first read, as calculateDistanceToFinalSnap and findSnapView do.
     */
    private val verticalHelper: OrientationHelper by lazy {
        OrientationHelper.createVerticalHelper(layoutManager)
    }

    private val horizontalHelper: OrientationHelper by lazy {
        OrientationHelper.createHorizontalHelper(layoutManager)
    }

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        this.layoutManager = layoutManager

        // Index 0 holds the horizontal distance and index 1 the vertical one.
        val out = IntArray(2)
        out[0] = if (layoutManager.canScrollHorizontally()) {
            distanceToStart(targetView, horizontalHelper)
        } else {
            // We aren't scrolling horizontally
            0
        }
        out[1] = if (layoutManager.canScrollVertically()) {
            distanceToStart(targetView, verticalHelper)
        } else {
            // We aren't scrolling vertically.
            0
        }
        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager !is LinearLayoutManager) {
            return super.findSnapView(layoutManager)
        }
        this.layoutManager = layoutManager
        return if (layoutManager.canScrollHorizontally()) {
            findSnapView(layoutManager, horizontalHelper)
        } else {
            findSnapView(layoutManager, verticalHelper)
        }
    }

    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int {
        // Half the spacing is subtracted, e.g. cellSpacing 16 shifts by 8, while an odd 5 shifts
        // by 2 after integer division.
        return helper.getDecoratedStart(targetView) - helper.startAfterPadding - cellSpacing / 2
    }

    private fun findSnapView(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
        if (layoutManager !is LinearLayoutManager) {
            return super.findSnapView(layoutManager)
        }
        val firstChild = layoutManager.findFirstVisibleItemPosition()
        val lastChild = layoutManager.findLastCompletelyVisibleItemPosition()
        val isLastItem = lastChild == layoutManager.itemCount - 1
        // No snap view is returned when there is no first position or when the last item is fully
        // shown.
        if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
            return null
        }
        val child = layoutManager.findViewByPosition(firstChild)
        // Move on to the next item once the first one is mostly or fully scrolled off
        return if (helper.getDecoratedEnd(child) < helper.getDecoratedMeasurement(child) / 2 || helper.getDecoratedEnd(child) <= 0) {
            layoutManager.findViewByPosition(firstChild + 1)
        } else {
            child
        }
    }
}
