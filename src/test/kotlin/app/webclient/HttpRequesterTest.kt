/*
 * Runs HttpRequester against a LocalApiServer that is started once for the class and stopped after
 * all its tests. A small listener keeps whatever the success or failure callback delivers. The
 * assertions follow request directly, so they expect the listener to have been called before
 * request returns. A 404 and a refused connection map to different PlayerError values, and only
 * the one that got a response carries a status.
 */
package app.webclient

import localapi.LocalApiServer
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import yvp.player.error.PlayerError

class HttpRequesterTest {
    companion object {
        private val server = LocalApiServer()
        /**
         * Set in start from the value that server.start returns, and used as the URL prefix for
         * every request.
         */
        private lateinit var base: String

        @BeforeClass @JvmStatic fun start() { base = server.start() }
        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    /**
     * Each field stays null until its callback sets it, so a null shows which path did not run.
     */
    private class Recorder : HttpRequester.ResponseListener {
        var body: String? = null
        var status: Int? = null
        var error: PlayerError? = null
        override fun onSuccess(body: String, statusCode: Int, responseTime: Long) { this.body = body; status = statusCode }
        override fun onFailure(error: PlayerError, statusCode: Int?, responseTime: Long?) { this.error = error; status = statusCode }
    }

    @Test
    fun successHandsBodyAndStatusToListener() {
        val r = Recorder()
        HttpRequester().request("$base/images/realestate/app/search_app/json/appVer.js", r, null, mapOf("nologin-id" to "t1"))
        assertEquals(200, r.status)
        assertNull(r.error)
        // The body must parse as a non-empty JSON object even though the path ends in .js.
        assertTrue(JSONObject(r.body!!).length() > 0)
    }

    @Test
    fun errorStatusAndUnreachableHostTakeTheFailurePath() {
        val notFound = Recorder()
        HttpRequester().request("$base/no/such/api", notFound, null, null)
        assertEquals(PlayerError.CANNOT_CONNECT_TO_SERVER, notFound.error)
        assertEquals(404, notFound.status)
        assertNull(notFound.body)

        val refused = Recorder()
        // Expects nothing to listen on port 1 of the loopback address, so no HTTP status arrives
        // and the error differs from the 404 case's.
        HttpRequester().request("http://127.0.0.1:1/x", refused, null, null)
        assertEquals(PlayerError.UNAVAILABLE_IO, refused.error)
        assertNull(refused.status)
    }
}
