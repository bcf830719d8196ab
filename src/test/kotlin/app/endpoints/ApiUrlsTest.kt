/*
 * Checks how ApiUrls resolves against the system property named by
 * BuildEnvironment.API_BASE_URL_PROPERTY. Without the property, the production paths remain; with
 * it, each URL tested here is rebuilt under the given base and the build type reads as DEV. clear
 * removes the property after each test, so no test inherits another test's base URL.
 */
package app.endpoints

import app.util2.BuildEnvironment
import localapi.LocalApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

class ApiUrlsTest {
    @After
    fun clear() {
        System.clearProperty(BuildEnvironment.API_BASE_URL_PROPERTY)
    }

    @Test
    fun withoutAServerTheProductionUrlsStay() {
        assertTrue(ApiUrls.BUY_BUILD_API_URL.resolve().url.endsWith("/RealestateBuy/V1/searchBuilding"))
        assertTrue(BuildEnvironment.isEnabled)
    }

    @Test
    fun aServerGivenAtStartTakesEveryApiUnderItsPath() {
        System.setProperty(BuildEnvironment.API_BASE_URL_PROPERTY, "http://127.0.0.1:9/")
        assertEquals(BuildVariant.DEV, BuildEnvironment.buildType)
        val buy = ApiUrls.BUY_BUILD_API_URL.resolve()
        assertEquals("http://127.0.0.1:9/RealestateBuy/V1/searchBuilding", buy.url)
        // The app id is checked only for presence, and must have one exactly when the release
        // endpoint has one.
        assertEquals(ApiUrls.BUY_BUILD_API_URL.resolve(BuildVariant.RELEASE).appId.isNotEmpty(), buy.appId.isNotEmpty())
        // Interpolating the enum constant gives its resolved URL, the same as resolve().url.
        assertEquals("http://127.0.0.1:9/RealestateBuy/V1/searchBuilding", "${ApiUrls.BUY_BUILD_API_URL}")
        // Map style ids are no URLs and stay as they are.
        assertTrue(ApiUrls.MAPBOX_NORMAL_STYLE.resolve().url.startsWith("mapbox://"))
    }

    @Test
    fun theLocalServerAnswersAtTheResolvedUrl() {
        val server = LocalApiServer()
        try {
            System.setProperty(BuildEnvironment.API_BASE_URL_PROPERTY, server.start())
            val endpoint = ApiUrls.BUY_BUILD_API_URL.resolve()
            // Builds the query by hand from the resolved URL and app id; a 200 answer with a
            // ResultSet shows that the server serves that path.
            val c = URL("${endpoint.url}?appid=${endpoint.appId}&output=json&pf=13").openConnection() as HttpURLConnection
            assertEquals(200, c.responseCode)
            assertTrue(JSONObject(c.inputStream.readBytes().toString(Charsets.UTF_8)).has("ResultSet"))
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop()
        }
    }
}
