package app.util2

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.n_2
import androidx.recyclerview.widget.r_2

class CenterSnapHelper(private val cellSpacing: Int = 0): n_2() {
    private lateinit var layoutManager: RecyclerView.LayoutManager

    /**
     * Both helpers are built lazily from layoutManager, so it must be assigned before either is
     * first read, as c and h do.
     */
    private val verticalHelper: r_2 by lazy {
        r_2.c(layoutManager)
    }

    private val horizontalHelper: r_2 by lazy {
        r_2.a(layoutManager)
    }

    override fun c(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        this.layoutManager = layoutManager

        // Index 0 holds the horizontal distance and index 1 the vertical one.
        val out = IntArray(2)
        out[0] = if (layoutManager.u()) {
            distanceToStart(targetView, horizontalHelper)
        } else {
            // We aren't scrolling horizontally
            0
        }
        out[1] = if (layoutManager.v()) {
            distanceToStart(targetView, verticalHelper)
        } else {
            // We aren't scrolling vertically.
            0
        }
        return out
    }

    override fun h(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager !is LinearLayoutManager) {
            return super.h(layoutManager)
        }
        this.layoutManager = layoutManager
        return if (layoutManager.u()) {
            findSnapView(layoutManager, horizontalHelper)
        } else {
            findSnapView(layoutManager, verticalHelper)
        }
    }

    private fun distanceToStart(targetView: View, helper: r_2): Int {
        // Half the spacing is subtracted, e.g. cellSpacing 16 shifts by 8, while an odd 5 shifts
        // by 2 after integer division.
        return helper.g(targetView) - helper.m() - cellSpacing / 2
    }

    private fun findSnapView(layoutManager: RecyclerView.LayoutManager, helper: r_2): View? {
        if (layoutManager !is LinearLayoutManager) {
            return super.h(layoutManager)
        }
        val firstChild = layoutManager.i2()
        val lastChild = layoutManager.j2()
        val isLastItem = lastChild == layoutManager.i0() - 1
        // No snap view is returned when there is no first position or when lastChild equals i0() -
        // 1.
        if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
            return null
        }
        val child = layoutManager.M(firstChild)
        // Move on to the next item once the first one is mostly or fully scrolled off
        return if (helper.d(child) < helper.e(child) / 2 || helper.d(child) <= 0) {
            layoutManager.M(firstChild + 1)
        } else {
            child
        }
    }
}
