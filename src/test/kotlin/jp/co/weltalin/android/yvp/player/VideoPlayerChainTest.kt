/*
 * Checks the path from parsed video info to a player. videoInfo() builds a VideoInfo with
 * VideoInfoParser from a one-result JSON response whose Domain check and file list can be varied.
 * handleVideoInfo is given that VideoInfo with a Recorder as its listener, and the Recorder keeps
 * either the player it is handed or the errors. A further test calls selectVideoFile directly to
 * pin down which file is chosen.
 */
package jp.co.weltalin.android.yvp.player

import android.app.Application
import org.robolectric.RuntimeEnvironment
import app.video.ads.VideoPlayerController
import app.videoinfo.VideoInfoParser
import listener.PlaybackListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import params.PlayerParams
import request.RequestParams
import yvp.VideoInfo
import yvp.player.error.PlayerError

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VideoPlayerChainTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Domain 0 lets the check pass and 1 makes it fail; TargetAspectRatio 4:3 gives the aspect
     * width of 4 asserted later.
     */
    private fun videoInfo(domainDenied: Int = 0, files: String = PROGRESSIVE): VideoInfo = VideoInfoParser().parse(
        RequestParams("4711", domain = "app"),
        JSONObject(
            """{"ResultSet":{"Result":[{"contentid":4711,"Title":"Tour","Duration":30000,"TargetAspectRatio":"4:3",
            "VideoUrlSet":{"VideoUrl":$files},
            "Thumbnail":{"ThumbnailUrl":"t.jpg","ThumbnailWidth":4,"ThumbnailHeight":3},
            "Check":{"Domestic":0,"Device":0,"Status":0,"Period":0,"Domain":$domainDenied}}]}}"""
        )
    )

    /**
     * Collects both outcomes so each test can assert that only one of them happened.
     */
    private class Recorder : PlaybackListener {
        var player: YvpPlayer? = null
        val errors = ArrayList<PlayerError>()
        override fun onPlayerReady(player: YvpPlayer) { this.player = player }
        override fun onLoadError(error: PlayerError) { errors.add(error) }
    }

    @Test
    fun loadedVideoInfoReachesAPlayerOfTheFittingFile() {
        val recorder = Recorder()
        // With displayWidth 1,000,000 the expected file is the 800-bitrate one, not the 2000 one;
        // the three nulls leave the remaining arguments unset.
        VideoPlayerController(context).handleVideoInfo(videoInfo(), PlayerParams(displayWidth = 1_000_000), recorder, null, null, null)

        val player = recorder.player!!
        assertEquals("https://v/800.mp4", player.currentVideoFile.url)
        assertEquals("Tour", player.videoInfo.title)
        assertEquals(4, player.videoInfo.aspectRatio.width)
        // An empty error list shows that the ready path ran on its own.
        assertEquals(emptyList<PlayerError>(), recorder.errors)
    }

    @Test
    fun aDeniedVideoGivesItsReasonAndNoPlayer() {
        val recorder = Recorder()
        VideoPlayerController(context).handleVideoInfo(videoInfo(domainDenied = 1), PlayerParams(), recorder, null, null, null)

        assertNull(recorder.player)
        assertEquals(listOf(PlayerError.INVALID_VIDEO_DOMAIN_DENIED), recorder.errors)
    }

    @Test
    fun hlsWinsAndProgressiveFilesFallBackToTheLastOne() {
        // The HLS entry comes after the progressive one and has bitrate 0, yet it is the file
        // selected.
        val hls = videoInfo(files = """[{"Url":"https://v/a.mp4","bitrate":800,"delivery":"progressive"},
            {"Url":"https://v/m.m3u8","bitrate":0,"delivery":"hls"}]""")
        assertEquals("https://v/m.m3u8", hls.selectVideoFile(1)?.url)
        // With argument 100 the progressive list gives its last entry, 2000.mp4; an empty list
        // gives null.
        assertEquals("https://v/2000.mp4", videoInfo().selectVideoFile(100)?.url)
        assertNull(videoInfo(files = "[]").selectVideoFile(1))
    }

    private companion object {
        /**
         * Two progressive files, bitrate 800 then 2000, used by videoInfo() unless files is given.
         */
        const val PROGRESSIVE = """[{"Url":"https://v/800.mp4","bitrate":800,"delivery":"progressive"},
            {"Url":"https://v/2000.mp4","bitrate":2000,"delivery":"progressive"}]"""
    }
}
