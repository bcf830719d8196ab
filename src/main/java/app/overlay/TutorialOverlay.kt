/*
 * Draws a step-by-step tutorial layer over the activity's content view and walks the user through
 * a list of steps. show inflates the root and an optional dialog, installs a touch listener, sets
 * the navigation drawer's lock mode and displays the first step. Each finger lift moves the shared
 * step iterator forward, and showStep redraws the background, dialog position and text. A step
 * with an action listener takes over its own display, and touches stay ignored until endTransition
 * is called. After the last step, advance either hands control to the step's finish listener or
 * dismisses, and dismiss unlocks the drawer before reset clears all state.
 */
package app.overlay

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import app.extensions.pixels
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity

class TutorialOverlay {
    private var activity: TopActivity? = null
    private var container: ViewGroup? = null
    private var root: View? = null
    private var overlayView: View? = null
    private var dialogView: View? = null
    private var currentStep: TutorialOverlay.TutorialInfo.Step? = null
    private var stepIterator: ListIterator<TutorialOverlay.TutorialInfo.Step>? = null
    /**
     * True from the start of showStep until endTransition is called; touches are ignored
     * meanwhile.
     */
    private var transitioning: Boolean = false
    /**
     * Set by the first advance call; the next advance call dismisses.
     */
    private var finishing: Boolean = false
    private var active: Boolean = false

    /**
     * Clears every reference so a later show starts fresh. The activity is asked to drop this
     * overlay as its current popup before the activity reference is lost.
     */
    private fun reset()
    {
        container = null
        root = null
        overlayView = null
        dialogView = null
        currentStep = null
        stepIterator = null
        transitioning = false
        finishing = false

        if (activity != null) {
            activity!!.clearPopupIfCurrent(this)
        }

        activity = null
        active = false
    }

    /**
     * Looks only at direct children and returns the first TextView; deeper descendants are not
     * searched. A view that is not a ViewGroup makes the cast throw.
     */
    private fun findTextView(view: View?): TextView? {
        if (view == null)
            return null

        val root: ViewGroup = view as ViewGroup
        var i = 0

        while (true) {
            if (i < root.childCount) {
                val child = root.getChildAt(i)

                if (child !is TextView) {
                    ++i

                    continue
                }

                return child
            }

            return null
        }
    }

    /**
     * drawerLocked true keeps the drawer locked open and false keeps it locked closed; nothing
     * happens when there is no activity or drawer.
     */
    private fun updateDrawer(activity: TopActivity?, drawerLocked: Boolean)
    {
        if (activity == null || activity.navigationDrawer == null)
            return

        val navDrawer = activity.navigationDrawer
        var mode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED

        if (drawerLocked)
            mode = DrawerLayout.LOCK_MODE_LOCKED_OPEN

        navDrawer!!.setLockMode(mode)
    }

    /**
     * A custom view wins; otherwise the packaged dialog layout is inflated only when defaultDesign
     * is false. With defaultDesign true and no custom view, dialogView stays null, and
     * layoutDialog then shows each step's contentView instead.
     */
    private fun inflateDialog(
        inflater: LayoutInflater,
        view: View?,
        info: TutorialInfo
    ) {
        var dialog: View? = null

        if (info.customView != null) {
            dialog = info.customView
        }
        else if (!info.defaultDesign) {
            dialog = inflater.inflate(R.layout.custom_tutorial_dialog_default_design, container, false)
        }

        if (dialog != null) {
            val dialogRoot = view!!.findViewById<View>(R.id.dialog_wrapper_layout) as ViewGroup
            dialogRoot.addView(dialog)
        }

        dialogView = dialog
    }

    /**
     * firstTime is true only when called from show, so the root is added to the container once.
     * With an action listener, the background, layout and attaching are left to that listener, and
     * transitioning stays true until endTransition is called.
     */
    private fun showStep(
        root: View?,
        dialog: View?,
        step: TutorialInfo.Step?,
        firstTime: Boolean
    ) {
        if (step == null)
            return

        transitioning = true
        val stepListener = step.actionListener

        if (stepListener != null) {
            stepListener.onStepAction(root, dialog, this, step)
        }
        else {
            addBackground(root, step)
            layoutDialog(root, dialog, step)

            if (firstTime) {
                container!!.addView(root)
            }

            endTransition()
        }

        currentStep = step
    }

    /**
     * Re-adds a detached root, but does nothing if a view with the tutorial root id is already in
     * the container, so the root is not added twice.
     */
    fun attach()
    {
        val container = container

        if (container != null && root != null) {
            val layout = container.findViewById<View?>(R.id.custom_tutorial_root_layout)

            if (layout != null)
                return

            container.addView(root)
        }
    }

    fun isShowing(): Boolean = active

    /**
     * The drawer is unlocked before reset, because reset drops the activity reference.
     */
    fun dismiss()
    {
        if (container != null) {
            if (root != null) {
                val container = container
                container!!.removeView(root)
            }
        }

        if (activity != null)
            activity!!.setDrawerEnabled(false)

        if (activity != null) {
            val navDrawer = activity!!.navigationDrawer

            if (navDrawer != null)
                navDrawer.setLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }

        reset()
    }

    /**
     * For example, after the last step a touch calls advance with finishing false. If that step
     * has a dismiss listener, the listener runs and the overlay stays. Since touches are ignored
     * while finishing, the second advance call that dismisses must come from outside the touch
     * listener, such as from the dismiss listener itself.
     */
    fun advance() {
        if (finishing) {
            dismiss()
        }
        else {
            finishing = true
            var handled = false

            if (currentStep != null) {
                val dismissListener = currentStep!!.dismissListener

                if (dismissListener != null) {
                    dismissListener.onFinish(root, this)
                    handled = true
                }
            }

            if (!handled)
                dismiss()
        }
    }

    fun addBackground(
        view: View?,
        step: TutorialInfo.Step?
    ) {
        // The previous step's background is removed first, so this class leaves at most one
        // background in the root.
        removeChildView(view, overlayView)
        var bg = if (step != null) step.backgroundView else null
        val tint = bg != null

        // Index 0 puts the background behind the dialog and the root's other children.
        if (tint) {
            (view as ViewGroup).addView(bg, 0)
        }
        else if (step != null) {
            step.placeholder
        }

        overlayView = bg
    }

    private fun addChildView(
        dialog: View?,
        content: View?
    ) {
        if (dialog != null && content != null)
            (dialog as ViewGroup).addView(content)
    }

    private fun createTouchListener(): View.OnTouchListener {
        // Touches are ignored while a step is animating in or the tutorial is finishing
        return View.OnTouchListener({ _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP && !transitioning && !finishing) {
                // Later steps pass firstTime false, so the root is not added again.
                if (stepIterator != null && stepIterator!!.hasNext()) {
                    val step = stepIterator!!.next()
                    showStep(root, dialogView, step, false)
                }
                else
                    advance()
            }
            // Returning true consumes every touch, so views under the overlay receive none while
            // it is shown.
            true
        }
        )
    }

    private fun removeAllChildViews(view: View?)
    {
        if (view == null)
            return

        (view as ViewGroup).removeAllViews()
    }

    private fun removeChildView(
        parentView: View?,
        child: View?) {
        if (parentView != null && child != null)
            (parentView as ViewGroup).removeView(child)
    }

    fun endTransition() {
        transitioning = false
    }

    fun isActive(): Boolean {
        return active
    }

    /**
     * For example, a StepLayout with height 100, width -1 and offsetX 20 gives height 100.pixels,
     * width DEFAULT_WIDTH.pixels and translationX 20.pixels; if it has no rules, the dialog is
     * centred.
     */
    fun layoutDialog(
        view: View?,
        dialog: View?,
        step: TutorialInfo.Step?
    ) {
        if (view == null)
            return

        // Width and height start at 180 before the pixel conversion. A negative StepLayout height or width
        // keeps that default, and the offsets become translations rather than margins.
        var height = (DEFAULT_HEIGHT).pixels
        var width = (DEFAULT_WIDTH).pixels
        var offsetX = 0
        var offsetY = 0
        var type: TutorialInfo.StepLayout? = step?.layoutStyle
        // RelativeLayout.CENTER_IN_PARENT is also used when a StepLayout gives null or
        // empty rules.
        var rules: IntArray? = intArrayOf(RelativeLayout.CENTER_IN_PARENT)
        var text: String? = null

        if (type != null) {
            if (type!!.height >= 0)
                height = (type!!.height).pixels

            if (type!!.width >= 0)
                width = (type!!.width).pixels

            offsetX = (type!!.offsetX).pixels
            offsetY = (type!!.offsetY).pixels

            rules = type!!.rules

            if (rules == null || rules!!.size == 0) {
                rules = intArrayOf(RelativeLayout.CENTER_IN_PARENT)
            }

            text = type!!.text
        }

        val dialogRoot: ViewGroup = view!!.findViewById<View>(R.id.dialog_wrapper_layout) as ViewGroup

        dialogRoot.translationX = offsetX.toFloat()
        dialogRoot.translationY = offsetY.toFloat()

        var dialogLayout: RelativeLayout.LayoutParams = (dialogRoot.layoutParams as RelativeLayout.LayoutParams)
        dialogLayout.height = height
        dialogLayout.width = width

        val oldRules = dialogLayout.rules

        if (oldRules != null) {
            var ii = 0

            while (ii < oldRules.size) {
                dialogLayout.removeRule(ii)
                ++ii
            }
        }

        // Each entry of rules is added as a RelativeLayout verb with no anchor view.
        var i = 0

        while (i < rules!!.size) {
            dialogLayout.addRule(rules!![i])
            ++i
        }

        dialogRoot.layoutParams = dialogLayout

        // With a dialog, only its first direct TextView receives the step text. Without one, the
        // wrapper's children are replaced by the step's contentView.
        if (dialog != null) {
            val textView = findTextView(dialog)

            if (textView != null) {
                textView.text = text
            }
        }
        else {
            removeAllChildViews(dialogRoot)
            addChildView(dialogRoot, step?.contentView)
        }
    }

    fun show(
        topActivity: TopActivity,
        info: TutorialOverlay.TutorialInfo
    ) {
        // Null or empty steps leave any current tutorial untouched.
        var steps = info.steps

        if (steps != null && !steps.isEmpty()) {
            // Any previous root is removed and the state reset before the new tutorial is built,
            // so show can be called while another tutorial is showing.
            removeChildView(container, root)
            reset()

            var inflater = LayoutInflater.from(topActivity.applicationContext)
            this.activity = topActivity

            container = topActivity.findViewById<View>(android.R.id.content) as ViewGroup

            // The container is passed only for layout parameters; the root joins the container in
            // showStep.
            root = inflater.inflate(R.layout.custom_tutorial_root, container, false)

            stepIterator = steps.listIterator()
            inflateDialog(inflater, root, info)
            root!!.setOnTouchListener(createTouchListener())
            topActivity.setDrawerEnabled(true)
            updateDrawer(topActivity, info.drawerLocked)

            val step = stepIterator!!.next()

            showStep(root, dialogView, step, true)
            // isShowing and isActive report true from here until reset.
            active = true
        }
    }

    /**
     * Settings for one run of show: an optional dialog view, the dialog design choice, the drawer
     * lock choice and the ordered steps.
     */
    class TutorialInfo {
        var customView: View? = null
        var defaultDesign: Boolean = false
        var drawerLocked: Boolean = false
        var steps: List<Step>? = null

        interface OnFinishListener {
            fun onFinish(view: View?, tutorial: TutorialOverlay?)
        }

        /**
         * Replaces the default drawing of a step; touches stay ignored until endTransition is
         * called on the tutorial passed in.
         */
        interface OnStepActionListener {
            fun onStepAction(root: View?, dialog: View?, tutorial: TutorialOverlay?, step: Step)
        }

        class Step {
            var actionListener: TutorialOverlay.TutorialInfo.OnStepActionListener? = null
            var dismissListener: TutorialOverlay.TutorialInfo.OnFinishListener? = null
            var backgroundView: View? = null
            var contentView: View? = null
            var layoutStyle: TutorialOverlay.TutorialInfo.StepLayout? = null

            var placeholder: TutorialOverlay.TutorialInfo.Placeholder?
                get() = null
                set(value: Placeholder?) {
                }
        }

        class StepLayout {
            var height: Int = -1
            var width: Int = -1
            var offsetX: Int = 0
            var offsetY: Int = 0
            var rules: IntArray? = null
            var text: String? = null
        }

        class Placeholder
    }

    companion object {
        private val TAG = TutorialOverlay::class.java.getSimpleName()
        private val DEFAULT_HEIGHT = 180
        private val DEFAULT_WIDTH = 180
    }
}
