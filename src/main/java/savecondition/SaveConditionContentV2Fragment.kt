/*
 * Shows one saved search condition, found by the key in its arguments, along with its new-arrival
 * rows from SaveConditionContentV2ViewModel. onViewCreated connects the list, badge, date label
 * and alert switch to the view model's live data, then calls loadConditionDefault. That call loads
 * and binds the condition and requests its first new-arrival page. Flipping the alert switch
 * stores the choice, opens the parent's loading dialog and sends the setting to EstatePushManager;
 * every outcome is handed to SaveConditionContentFragmentTopActions. Row taps open a listing's
 * detail, the full new-arrival list, or a re-search, or reload after an error.
 */
package savecondition

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.estate.ui.PropertyItem
import app.extensions.launchMain
import app.listing.CompletionListener
import app.listing2.SearchCondition
import app.util2.FragmentNavigator
import app.util3.getPrimaryValue
import app.util3.getSecondaryValue
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4

/**
 * The content of one saved-condition tab: the condition, its last search, the new-arrival count,
 * the alert switch and the first page of new arrivals.
 */
class SaveConditionContentV2Fragment : Fragment() {

    companion object {
        /**
         * Argument key under which newInstance stores the condition's unique key.
         */
        private const val KEY_UNIQUE = "conditionUniqueKey"

        /**
         * The key goes into the arguments Bundle so that it is restored with the fragment when it
         * is recreated.
         */
        fun newInstance(uniqueKey: String) = SaveConditionContentV2Fragment().apply {
            arguments = Bundle().apply { putString(KEY_UNIQUE, uniqueKey) }
        }
    }

    /**
     * Reads as an empty string when no key was passed.
     */
    val conditionUniqueKey: String get() = arguments?.getString(KEY_UNIQUE).orEmpty()

    /**
     * Built lazily on first use, with this fragment as the store owner, so the view model lives as
     * long as this fragment.
     */
    val viewModel: SaveConditionContentV2ViewModel by lazy {
        ViewModelProvider(this, SaveConditionContentViewModelFactory(this)).get(SaveConditionContentV2ViewModel::class.java)
    }

    /**
     * Looked up in the view model on every access, so it follows loadCondition and removals.
     */
    val condition: SearchCondition? get() = viewModel.getCondition(conditionUniqueKey)
    /**
     * requireView throws if this is read while no view exists.
     */
    val conditionTextView: TextView get() = requireView().findViewById(R.id.save_condition_text)

    /** The condition text's line height in dp. */
    val lineHeightDp: Int get() = (conditionTextView.lineHeight / resources.displayMetrics.density).toInt()

    /** The least height of the condition area in pixels; 0 leaves it to its content. */
    var headerHeight = 0

    /**
     * A one-shot flag, set by setExpandPending and cleared by the next loadConditionDefault that
     * has a view.
     */
    private var expandPending = false
    /**
     * Created on the first alert change and reused after that.
     */
    private var topActions: SaveConditionContentFragmentTopActions? = null
    private val rowAdapter = RowAdapter { onRowClick(it) }

    /** The condition area is shown again on the next default load. */
    fun setExpandPending() {
        expandPending = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_save_condition_content_v2, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.save_condition_new_arrival_list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = rowAdapter
        // Each emission replaces every row of the list.
        viewModel.rowsLive.observe(viewLifecycleOwner) { rowAdapter.rows = it }
        viewModel.countLive.observe(viewLifecycleOwner) { NewArrivalCountListener(view).showNewArrivalCount(it) }
        viewModel.dateLabel.observe(viewLifecycleOwner) {
            ChipsAddressListener(view).showLastSearch(getString(R.string.save_condition_last_search, it))
        }
        val alertSwitch = view.findViewById<Switch>(R.id.save_condition_alert_switch)
        // The listener is detached while isChecked is set, so that showing the API's state does
        // not call onAlertChanged and send the setting again. It is attached again afterwards.
        viewModel.toastEvent.observe(viewLifecycleOwner) { state ->
            alertSwitch.setOnCheckedChangeListener(null)
            alertSwitch.isChecked = state.value
            alertSwitch.isEnabled = state.enabled
            alertSwitch.setOnCheckedChangeListener { _, checked -> onAlertChanged(checked) }
        }
        view.findViewById<View>(R.id.save_condition_delete).setOnClickListener {
            // Does nothing once the condition is no longer in the view model.
            val condition = viewModel.getCondition(conditionUniqueKey) ?: return@setOnClickListener
            (parentFragment as? SaveConditionsV2Fragment)?.viewModel?.removeCondition(condition)
        }
        // First load of this condition for the new view.
        loadConditionDefault(conditionUniqueKey)
    }

    /** Shows the condition of uniqueKey and asks for its first page of new arrivals. */
    fun loadConditionDefault(uniqueKey: String) {
        // Returns without doing anything if the view is gone or the fragment is detached, so a
        // late retry or a call from the parent does not fail.
        val view = view ?: return
        val context = context ?: return
        // Makes the condition area visible once and clears the flag, so later loads leave the area
        // as it is.
        if (expandPending) {
            view.findViewById<View>(R.id.condition_area_view).visibility = View.VISIBLE
            expandPending = false
        }
        viewModel.loadCondition(uniqueKey, context)
        // The condition is loaded on the line above, so the binding shows its current state.
        bindConditionViews(requireActivity(), view, viewModel.getCondition(uniqueKey)) {}
        // The network state is read once, here, and passed to the request.
        val online = context.isNetworkAvailable()
        launchMain { viewModel.requestNewArrival(uniqueKey, true, online) }
    }

    /** Shows the condition's title and conditions in view, then runs onBound. */
    fun bindConditionViews(activity: Activity, view: View, condition: SearchCondition?, onBound: () -> Unit) {
        // A null condition leaves the views as they are and skips onBound.
        condition ?: return
        view.findViewById<TextView>(R.id.save_condition_title).setTextOrHide(condition.title)
        view.findViewById<TextView>(R.id.save_condition_text)
            .setTextOrHide(SearchViewHelper.describeSearchCondition(activity, condition, ""))
        onBound()
    }

    fun updateHeaderHeight(activity: Activity) {
        // Applies headerHeight as the least height. Does nothing while the view is gone.
        view?.findViewById<View>(R.id.condition_area_view)?.minimumHeight = headerHeight
    }

    fun setAlertEnabled(enabled: Boolean) {
        // The change listener stays attached here, so if this changes the switch state,
        // onAlertChanged runs and the setting is sent.
        view?.findViewById<Switch>(R.id.save_condition_alert_switch)?.isChecked = enabled
    }

    /**
     * Closes the parent's sync dialog when the parent is a SaveConditionsV2Fragment.
     */
    fun hideLoading() {
        (parentFragment as? SaveConditionsV2Fragment)?.dismissSyncDialogNow()
    }

    /** The push setting is stored and sent to the alert API; the switch then shows what the API holds. */
    private fun onAlertChanged(checked: Boolean) {
        // Alert changes are handled only inside TopActivity, which the actions object needs.
        val activity = activity as? TopActivity ?: return
        val actions = topActions ?: SaveConditionContentFragmentTopActions(this, activity).also { topActions = it }
        val key = conditionUniqueKey
        // The choice is stored in the view model before the request goes out.
        viewModel.setSaved(key, checked)
        (parentFragment as? SaveConditionsV2Fragment)?.openDialogLoadingData()
        // Whether the alert API took it or not, the switch is set from the alerts read back.
        EstatePushManager.setPushCondition(activity, key, if (checked) "true" else "false", true, object : CompletionListener {
            override fun onComplete() = actions.onSwitchAlert(key)
            override fun onError() = actions.onSwitchAlert(key)
            override fun onEmpty() = actions.onSwitchAlert(key)
        })
    }

    /**
     * Each row type leads to one action. Types not listed, such as NoNewArrival and Loading, do
     * nothing when tapped.
     */
    private fun onRowClick(row: SaveConditionContentV2ViewModel.Row) {
        val activity = activity as? TopActivity ?: return
        when (row.type) {
            SaveConditionContentV2ViewModel.RowType.NewArrivalItem -> openDetail(activity, row.data as PropertyItem)
            SaveConditionContentV2ViewModel.RowType.NewArrivalLink -> condition?.let {
                // The full list opens with the view model's default search date for this key.
                val list = EstateListNewArrivalFragment.newInstance(conditionUniqueKey, it, viewModel.service.defaultSearchDate(conditionUniqueKey))
                FragmentNavigator.replaceFragment(activity, list, null, true)
            }
            SaveConditionContentV2ViewModel.RowType.ResearchLink ->
                condition?.let { SaveConditionsV2Fragment.open(activity, it) }
            // The Error row retries by running the whole default load again.
            SaveConditionContentV2ViewModel.RowType.Error -> loadConditionDefault(conditionUniqueKey)
            else -> Unit
        }
    }

    /** Opens the listing's detail over the screen, as the other lists of this tab do. */
    private fun openDetail(activity: TopActivity, item: PropertyItem) {
        // Returns quietly if the condition or either of its two values is missing.
        val base = item.resolveCondition() ?: return
        val xid = base.getPrimaryValue() ?: return
        val bid = base.getSecondaryValue() ?: return
        // When tryLock returns true, the tap is ignored and nothing opens.
        if (FragmentNavigator.tryLock()) return
        activity.setTitleAndColor(item.categoryCode, item.displayName)
        val transaction = activity.supportFragmentManager.beginTransaction()
            .replace(R.id.container, EstateDetailFragment4.newInstance(xid = xid, bid = bid, kind = item.categoryCode ?: "", name = item.displayName ?: ""))
            .addToBackStack(null)
        // The transaction is committed through the activity's pending fragment manager, not
        // committed here directly.
        activity.getPendingFragmentManager().commitTransaction(transaction)
    }

    /**
     * One plain TextView per row, with its text chosen by row type.
     */
    private class RowAdapter(private val onClick: (SaveConditionContentV2ViewModel.Row) -> Unit) : RecyclerView.Adapter<RowAdapter.Holder>() {
        class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

        var rows: List<SaveConditionContentV2ViewModel.Row> = emptyList()
            set(value) {
                field = value
                /**
                 * Replacing the rows rebinds the whole list.
                 */
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        )

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            val res = holder.text.resources
            // A click listener is set on every row type. onRowClick decides what each one does.
            holder.text.setOnClickListener { onClick(row) }
            holder.text.text = when (row.type) {
                SaveConditionContentV2ViewModel.RowType.NewArrivalItem -> (row.data as PropertyItem).let {
                    // Joins the non-null, non-empty parts with spaces. For example, name "A", null
                    // metadata and an empty owner give "A".
                    listOfNotNull(it.displayName, it.metadata, it.owner).filter { s -> s.isNotEmpty() }.joinToString(" ")
                }
                SaveConditionContentV2ViewModel.RowType.Error -> res.getString(R.string.save_condition_error)
                SaveConditionContentV2ViewModel.RowType.NoNewArrival -> res.getString(R.string.save_condition_no_new_arrival)
                SaveConditionContentV2ViewModel.RowType.NewArrivalLink -> res.getString(R.string.save_condition_new_arrival_link)
                // For this row type, data holds an Int, which fills the string's format argument.
                SaveConditionContentV2ViewModel.RowType.ResearchLink -> res.getString(R.string.save_condition_research_link, row.data as Int)
                SaveConditionContentV2ViewModel.RowType.Loading -> res.getString(R.string.save_condition_loading)
            }
        }
    }
}
