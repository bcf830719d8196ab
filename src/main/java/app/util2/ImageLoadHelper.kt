package app.util2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest

/** Loads an image by URL through Fresco's pipeline and hands it over as a drawable. */
object ImageLoadHelper {
    interface Callback {
        fun onLoaded(drawable: Drawable)
    }

    /** The callback runs on the main thread, and only when the image has loaded. */
    fun load(context: Context?, url: String, callback: Callback) {
        context ?: return
        val request = ImageRequest.fromUri(url) ?: return
        Fresco.getImagePipeline().fetchDecodedImage(request, context).subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                // The pipeline recycles its bitmap after this call, so a copy is kept.
                val copy = bitmap?.copy(Bitmap.Config.ARGB_8888, false) ?: return
                callback.onLoaded(BitmapDrawable(context.resources, copy))
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {}
        }, UiThreadImmediateExecutorService.getInstance())
    }
}
