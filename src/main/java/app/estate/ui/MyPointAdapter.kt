/*
 * Lists the saved my-points as rows with a coloured pin and a memo, inflating a fresh row on every
 * getView call. When a DeleteMyPointDialog is supplied, each row gets a delete button that opens a
 * confirmation. A row tap then moves the controller to the point and closes the dialog. Deleting
 * changes the shared myPointList in place: the controller removes the point, or the save file is
 * deleted when it was the last one, and the dialog closes once the list is empty.
 */
package app.estate.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import app.estate.ui2.DeleteMyPointDialog
import app.util2.FileUtils
import app.util2.SearchViewHelper
import app.util2.StringUtils
import inquiry.MyPointController
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.entity.MyPointInfo
import jp.co.weltalin.android.realestate.views.widget.IconTextView

// マイポイントの一覧を表示するアダプタ
internal class MyPointAdapter(private val mContext: TopActivity, private val myPointList: MutableList<MyPointInfo>?, private val parent: MyPointController, private val dialog: DeleteMyPointDialog? = null) : BaseAdapter() {

    // マイポイントの削除確認ダイアログを表示する
    private fun showDeleteConfirm(pointInfo: MyPointInfo, v: View) {
        val builder = AlertDialog.Builder(mContext)
        val memo = pointInfo.memo
        builder.setTitle("「" + memo + "」を削除しますか？")
        builder.setPositiveButton("削除する") { dialog, which -> delete(pointInfo, dialog, which) }
        builder.setNegativeButton("キャンセル") { dialog, which -> ignore(dialog, which) }
        val d = builder.show()
        val loginSession = mContext.loginSessionManager
        // The shown confirmation is registered with the activity's login session manager.
        loginSession.registerDialog(d)
    }

    // ダイアログの削除ボタンが押された場合の処理
    private fun delete(pointInfo: MyPointInfo, dialog: DialogInterface, which: Int) {
        // Size is checked before removal, so more than one means other points remain and the
        // controller deletes this one by lat and lon. For the last point the whole my_point.txt
        // file is deleted instead.
        if (myPointList!!.size > 1) {
            parent.deleteMyPoint(pointInfo.lat, pointInfo.lon)
        } else {
            FileUtils.deleteFile("my_point.txt", mContext)
        }
        SearchViewHelper.showToast(mContext, "「" + pointInfo.memo + "」を削除しました", Toast.LENGTH_SHORT)
        myPointList.remove(pointInfo)
        // An emptied list closes the dialog instead of redrawing; otherwise the list is redrawn
        // without the point.
        if (myPointList.isEmpty()) {
            this.dialog?.dismiss()
        } else {
            notifyDataSetChanged()
        }
    }

    // 削除確認ダイアログでキャンセルが押された場合の処理
    private fun ignore(_dialog: DialogInterface, which: Int) {
        // キャンセルは無視する
    }

    // マイポイント選択時の処理
    private fun selectPoint(pointInfo: MyPointInfo, v: View) {
        parent.moveToMyPoint(pointInfo)
        if (this.dialog != null) {
            this.dialog.dismiss()
        }
    }

    override fun getItem(position: Int): MyPointInfo {
        // An empty list yields a new blank MyPointInfo instead of indexing. A null list throws
        // here, as it does in getCount and getView.
        return if (this.myPointList!!.isEmpty()) {
            MyPointInfo()
        } else {
            myPointList[position]
        }
    }

    override fun getCount(): Int {
        return if (this.myPointList!!.isEmpty()) {
            0
        } else {
            myPointList.size
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(index: Int, view: View?, viewGroup: ViewGroup): View {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.map_my_point_item, viewGroup, false)
        val pointInfo = myPointList!![index]

        val pinImage = root.findViewById<ImageView>(R.id.my_point_pin_image)
        var pinID = R.drawable.icon_pin_here_red
        // Codes "1" to "5" pick a pin colour; any other value keeps the red default.
        when (pointInfo.pinImage) {
            "1" -> pinID = R.drawable.icon_pin_here_red
            "2" -> pinID = R.drawable.icon_pin_here_blue
            "3" -> pinID = R.drawable.icon_pin_here_yellow
            "4" -> pinID = R.drawable.icon_pin_here_light_blue
            "5" -> pinID = R.drawable.icon_pin_here_purple
        }
        pinImage.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, pinID, null))

        val memo = root.findViewById<TextView>(R.id.my_point_pin_memo)
        memo.text = pointInfo.memo

        // The delete button and the row tap are wired only when a dialog was supplied; without
        // one, the row has no click handling here.
        if (this.dialog != null) {
            val delete = root.findViewById<View>(R.id.delete_my_point) as IconTextView
            delete.setVisibility(View.VISIBLE)
            delete.setText(StringUtils.toIconText(mContext.resources.getString(R.string.icon_cross)))
            delete.setOnClickListener { v -> showDeleteConfirm(pointInfo, v) }

            root.setOnClickListener { v -> selectPoint(pointInfo, v) }
        }

        return root
    }
}
