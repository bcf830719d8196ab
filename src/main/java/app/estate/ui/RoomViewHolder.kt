/*
 * Looks up the child views of one room row once, at construction, so callers can reuse the
 * references without repeated findViewById searches. Every reference is nullable because
 * findViewById returns null when an id is absent from the given view's tree, so callers must
 * handle views a layout leaves out.
 */
package app.estate.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import java.io.Serializable

class RoomViewHolder(roomView: View) : Serializable {
    val rootView: View = roomView

    /**
     * The normal and custom item containers are looked up separately, so both can be present in
     * one row.
     */
    val normalItem: View?   = rootView.findViewById(R.id.roomInfoNormalItem)
    val customItem: RelativeLayout? = rootView.findViewById(R.id.roomInfoCustomItem)

    val infoLabel: TextView?  = rootView.findViewById(R.id.roomInfoLabel)
    val newReadIcon: ImageView?  = rootView.findViewById(R.id.new_read_icon)
    val forWomanIcon: ImageView? = rootView.findViewById(R.id.for_woman_icon)
    val onlineIcon: ImageView?   = rootView.findViewById(R.id.online_icon)
    val roomIconArea: View?   = rootView.findViewById(R.id.room_icon_area)

    val priceLabel: TextView?   = rootView.findViewById(R.id.roomPriceLabel)
    val manageLabel: TextView?  = rootView.findViewById(R.id.roomManageLabel)
    val depositLabel: TextView? = rootView.findViewById(R.id.roomDepLabel)
    val keyLabel: TextView?     = rootView.findViewById(R.id.roomKeyLabel)

    val layoutImage: SimpleDraweeView? = rootView.findViewById(R.id.roomLayoutImage)

    /**
     * Favorite state has two separate views, favoriteOn and favoriteOff, inside one area view.
     */
    val favoriteButtonArea: View? = rootView.findViewById(R.id.favorite_image_button_area)
    val favoriteOn: View?  = rootView.findViewById(R.id.favorite_item_on)
    val favoriteOff: View? = rootView.findViewById(R.id.favorite_item_off)

    val checkboxText: IconTextView? = rootView.findViewById(R.id.checkboxTextView)

    /**
     * The view-count area and its text are separate references, so the area's visibility can be
     * set apart from the text.
     */
    val viewCountArea: LinearLayout? = rootView.findViewById(R.id.number_of_views_area)
    val viewCountText: TextView?  = rootView.findViewById(R.id.number_of_views_text_view)
    val seenBalloon: View?   = rootView.findViewById(R.id.balloon_property_have_been_seen)
}
