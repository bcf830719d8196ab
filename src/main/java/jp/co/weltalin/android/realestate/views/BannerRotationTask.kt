/*
 * Rotates a banner on a timer. Each tick posts its work through the handler, so the views change
 * on the handler's thread. It picks the fragment's current record for this line, advances the
 * stored index, and starts an image read whose callback shows the picture. Rotation ends itself by
 * cancelling and clearing the fragment's timer for the line once the line's flag no longer reads
 * "true".
 */
package jp.co.weltalin.android.realestate.views

import android.content.Context
import android.os.Handler
import android.widget.ImageView
import app.endpoints.LineNumber
import app.listing2.BannerLines
import app.listing2.ProfileRecord
import app.util2.FileUtils
import java.util.TimerTask

/**
 * {@link TimerTask} that rotates banner content based on the current banner index.
 *
 */
class BannerRotationTask(
    private val handler: Handler,
    private val bannerLines: BannerLines,
    private val bannerLine: LineNumber,
    private val fragment: SearchStyleSelectFragment,
    private val bannerData: List<ProfileRecord>,
    private val context: Context,
    private val imageView: ImageView,
) : TimerTask() {
    override fun run() {
        handler.post {
            rotateBanner(
                bannerLines,
                bannerLine,
                fragment,
                bannerData,
                context,
                imageView,
            )
        }
    }

    private companion object {
        private fun rotateBanner(
            bannerLines: BannerLines,
            bannerLine: LineNumber,
            fragment: SearchStyleSelectFragment,
            bannerData: List<ProfileRecord>,
            context: Context,
            imageView: ImageView,
        ) {
            // Only the exact string "true" keeps the rotation running, and any other value stops
            // it.
            if (bannerLines.getTitle(bannerLine) != "true") {
                getBannerTimerOf(fragment, bannerLine)?.cancel()
                setBannerTimerStatic(fragment, bannerLine, null)
                return
            }

            val currentIndex = getBannerIndexOf(fragment, bannerLine)
            val bannerInfo = bannerData[currentIndex]
            // The index advances before the file name is checked, so a record with an empty name
            // is simply skipped. For example, with 3 records, index 2 becomes (2 + 1) % 3 = 0.
            setBannerIndexStatic(fragment, bannerLine, (currentIndex + 1) % bannerData.size)
            val fileName = bannerInfo.firstName
            // With no file name, nothing is read, and the previous banner stays on screen.
            if (fileName.isEmpty()) {
                return
            }

            val callback = BannerBitmapCallback(imageView, bannerLine, fragment, bannerInfo)
            FileUtils.readImageAsync(context, fileName, callback)
        }
    }
}
