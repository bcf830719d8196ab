/*
 * Builds ViewPager pages from ProfileDetails entries, with each image URL held in thirdValue.
 * instantiateItem inflates a page and outlines it if it is the selected position. It then picks an
 * image index and shows a bitmap from bitmapMap, or requests one through CacheApiClientHolder.
 * PreviewLoadCallback puts a downloaded bitmap on the view and into the same map, so later pages
 * reuse it. getItemPosition returning POSITION_NONE makes notifyDataSetChanged recreate every
 * page, and viewPager must be set before a page is tapped.
 */
package app.estate.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.endpoints.EstateCategory
import app.listing2.ProfileDetails
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.CacheApiClientHolder
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.TopChildFragment

class ImagePagerAdapter : PagerAdapter {
    private lateinit var context: Context
    private lateinit var images: List<ProfileDetails>
    private var fragment: TopChildFragment? = null

    /**
     * Size of the list passed to the constructor; getCount returns it when there are two or more
     * images.
     */
    private var imageCount = 0
    /**
     * Stays 0 unless setPreviewBackground changes it; only -1 falls back to the black colour
     * resource.
     */
    private var backgroundColor = 0

    var viewPager: ViewPager? = null
    /**
     * Shared with the caller and with each PreviewLoadCallback, keyed by image URL, so a bitmap
     * downloaded once is set directly the next time.
     */
    private lateinit var bitmapMap: MutableMap<String, Bitmap>
    var selectedPosition = 0
    var selectedUrl: String? = null

    constructor(context: Context, imageUrls: List<ProfileDetails>, fragment: TopChildFragment?, bitmapMap: MutableMap<String, Bitmap>) :
            super() {
        this.context = context
        this.images = imageUrls
        this.fragment = fragment
        this.bitmapMap = bitmapMap
        imageCount = imageUrls.size
    }

    /**
     * Wraps each plain URL in a ProfileDetails with only thirdValue set; fragment stays null.
     */
    constructor(context: Context, imageUrls: List<String>, bitmapMap: MutableMap<String, Bitmap>) : super() {
        this.context = context
        val list: MutableList<ProfileDetails> = ArrayList()
        for (s in imageUrls) {
            val profileDetails = ProfileDetails()
            profileDetails.thirdValue = s
            list.add(profileDetails)
        }
        this.images = list
        this.bitmapMap = bitmapMap
        imageCount = imageUrls.size
    }

    class PreviewLoadCallback(
        private val imageView: ImageView,
        private val adapter: ImagePagerAdapter,
        private val url: String,
        tag: String
    ) : OkHttpCommonManager.BaseListener(tag) {
        override fun onSuccess(out: OkHttpCommonManager.Result?) {
            super.onSuccess(out)
            out?.bitmap?.let {
                imageView.setImageBitmap(it)
                val map = adapter.bitmapMap
                map?.put(url, it)
            }
        }

        override fun onFailure(out: OkHttpCommonManager.Result?) {
            super.onFailure(out)
            // A canceled request leaves the view as it is; any other failure shows no_image.
            if (out != null && !out.isCanceled) {
                imageView.setImageResource(R.drawable.no_image)
            }
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(
            R.layout.estate_details_imageview_preview_pager_item,
            container, false
        )
        if (backgroundColor != -1) {
            layout.setBackgroundColor(backgroundColor)
        } else {
            layout.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
            )
        }
        val frame = layout.findViewById<View>(R.id.preview_image_view_frame)

        // フレームの色を変更
        if (selectedPosition == position) {
            // The selected page gets a 3-pixel stroke in the colour of
            // EstateCategory.fromCode(selectedUrl), or white when no category matches.
            val gd = GradientDrawable()
            val category = EstateCategory.fromCode(selectedUrl)
            val selectedColorId = category?.bgColor ?: R.color.white
            gd.setStroke(
                3,
                ContextCompat.getColor(context, selectedColorId)
            )
            frame.background = gd
        } else {
            frame.background = null
        }
        // For positions above 0 this equals position modulo the image count. With 4 images,
        // position 3 gives 4 % 4 = 0, then 4 − 1 = 3; position 5 gives 6 % 4 − 1 = 1.
        var index = position
        if (images.size > 1) {
            index = (position + 1) % images.size
            if (position == 0) {
                index = 0
            } else {
                if (index == 0) {
                    index = images.size
                }
                index -= 1
            }
        }
        // Tap target used by the click listener, for example 4 images at position 1 give 4 × 50 +
        // 1 = 201.
        val currentItem = images.size * 50 + position
        val imageView =
            layout.findViewById<ImageView>(R.id.preview_image_view)

        // An empty list or an empty URL shows no_image; with an empty list getCount returns 1, so
        // a single placeholder page appears.
        if (!images.isEmpty()) {
            if (images[index].thirdValue.isNotEmpty()) {
                val url = images[index].thirdValue
                // URLs containing "contact" get a black background and no image request.
                if (StringUtils.Formatter.containsText(url, "contact")) {
                    imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                } else {
                    // A cached bitmap is set at once; otherwise a picture request goes out with
                    // the context's cache directory, and PreviewLoadCallback fills the view when
                    // it answers.
                    if (bitmapMap != null && bitmapMap.containsKey(url)) {
                        imageView.setImageBitmap(bitmapMap[url])
                    } else {
                        val param = OkHttpCommonManager.RequestParam()
                        param.url = url
                        param.requestName = "イメージページャープレビュー画像取得"
                        param.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_PICTURE
                        val apiClient = CacheApiClientHolder
                        param.listener = PreviewLoadCallback(imageView, this, url, apiClient.getTag())
                        val dirPath = context?.cacheDir?.absolutePath
                        param.cacheDir = dirPath
                        apiClient.sendRequest(param)
                    }
                }
            } else {
                imageView.setImageResource(R.drawable.no_image)
            }
        } else {
            imageView.setImageResource(R.drawable.no_image)
        }
        container.addView(layout)
        layout.setOnClickListener {
            viewPager!!.setCurrentItem(currentItem)
        }
        // Pages are numbered from 1 for accessibility, so index 0 reads "1 ページ目の画像".
        layout.setContentDescription((index + 1).toString() + " ページ目の画像")
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        container.removeView(view)
    }

    /**
     * Two or more images give imageCount, no images give 1 for the placeholder page, and a single
     * image gives 1.
     */
    override fun getCount(): Int {
        return if (images.size >= 2) {
            imageCount
        } else if (images.size == 0) {
            1
        } else {
            images.size
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Pages are matched by identity because instantiateItem returns the inflated view itself.
        return view === obj
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    fun setPreviewBackground(color: Int) {
        backgroundColor = color
    }
}
