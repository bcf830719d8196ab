/*
 * Shows a dialog that lists the saved MY points through a MyPointAdapter, with a button that
 * deletes them all after a confirmation. The title colour follows the EstateCategory of the
 * current article kind. Confirming the deletion tells the MyPointController to refresh its
 * annotations, removes the stored my_point.txt file, shows a toast and closes the list dialog.
 * Cancelling only closes the confirmation.
 */
package app.estate.ui2

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.endpoints.EstateCategory
import app.estate.ui.MyPointAdapter
import app.util2.FileUtils
import app.util2.SearchViewHelper
import app.util2.StringUtils
import inquiry.MyPointController
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.MyPointInfo
import jp.co.weltalin.android.realestate.views.widget.IconTextView

internal class DeleteMyPointDialog(
    mContext: TopActivity,
    mIntent: IntentManager,
    myPointList: List<MyPointInfo>?,
    parent: MyPointController

) : AlertDialog(mContext) {
    private val activity: TopActivity
    private val myPointList: List<MyPointInfo>?
    private val parentCallback: MyPointController
    private val intentManager: IntentManager
    private fun onDeleteAllClicked(view: View) {
        // The confirmation is a separate dialog; this list dialog stays open beneath it until the
        // deletion is confirmed.
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("全てのMY地点を削除します。\nよろしいですか？")
        builder.setPositiveButton("削除") { dialogInterface, i -> onDeleteAllConfirmed(dialogInterface, i) }
        builder.setNegativeButton("キャンセル") { dialogInterface, i -> onDeleteCancelled(dialogInterface, i) }
        val dialog = builder.show()
        activity.loginSessionManager.register(dialog)
    }

    /**
     * Runs only from the confirmation's positive button. The dismiss at the end closes the list
     * dialog, not the confirmation.
     */
    private fun onDeleteAllConfirmed(di: DialogInterface, i: Int) {
        parentCallback.refreshAnnotations()
        FileUtils.deleteFile("my_point.txt", activity)
        SearchViewHelper.showToast(context, "全てのMY地点を削除しました", Toast.LENGTH_SHORT)
        dismiss()
    }

    /**
     * Nothing to do here: the button itself closes the confirmation dialog and leaves the list
     * untouched.
     */
    private fun onDeleteCancelled(di: DialogInterface, i: Int) {}
    private fun dismissDialog(view: View) {
        dismiss()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val window = window
        if (window != null) {
            window.setContentView(R.layout.select_point_dialog_main)
            val titleTextView = window.findViewById<TextView>(R.id.titleTextView)
            // A missing article kind or an unknown code leaves the layout's default title colour.
            val categoryByType = EstateCategory.findByType(intentManager.articleKind?.code)
            if (categoryByType != null) {
                titleTextView.setBackgroundColor(ContextCompat.getColor(context, categoryByType.bgColor))
            }
            // The adapter gets a new mutable copy of the list, or null when no list was given, so
            // changes to that copy do not touch myPointList.
            val myPointAdapter = MyPointAdapter(activity, myPointList?.toMutableList(), parentCallback, this)
            window.findViewById<ListView>(R.id.myPointList).adapter = myPointAdapter
            window.findViewById<LinearLayout>(R.id.deleteMyPointButton).setOnClickListener { view ->
                onDeleteAllClicked(
                    view
                )
            }
            window.findViewById<IconTextView>(R.id.deleteMyPointIcon)
                .setText(StringUtils.toIconText(activity.getString(R.string.icon_trash_box)))
            window.findViewById<LinearLayout>(R.id.cancelButton).setOnClickListener { view -> dismissDialog(view) }
        }
    }

    init {
        activity = mContext
        intentManager = mIntent
        this.myPointList = myPointList
        parentCallback = parent
    }
}
