package app.util2

import android.content.Context
import android.net.Uri
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

object ImageLoader {
    /**
     * Sets up the image pipeline and its caches once per process.
     */
    fun initCache(context: Context) {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context)
        }
    }

    /**
     * A controller that loads uri, decoded at width x height px when both are given.
     */
    fun buildSizedController(uri: Uri, width: Int = 0, height: Int = 0): DraweeController {
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
        if (width > 0 && height > 0) request.setResizeOptions(ResizeOptions(width, height))
        return Fresco.newDraweeControllerBuilder().setImageRequest(request.build()).build()
    }
}
