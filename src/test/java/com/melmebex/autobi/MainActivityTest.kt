/*
 * Robolectric tests that launch MainActivity, find the WebView its Compose content creates, and
 * check its settings, logging, back handling and lifecycle cookie flushing. Each test starts from
 * launch(), then reads log lines under the WebViewDebug tag and drives the WebView client by hand
 * through Robolectric's shadow.
 */
package com.melmebex.autobi

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The page the activity is expected to load on start, and the URL passed to onPageFinished
     * below.
     */
    private val url = "https://h5.app.example/#/pages/index"

    /** Launches the screen as Android would, then lets Compose run the WebView's factory. */
    private fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /**
     * Depth-first search of the view tree that returns the first WebView it meets, or null when
     * the subtree holds none.
     */
    private fun View.findWebView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() }
        }

    /**
     * Throws if no WebView is attached, so a missing view fails the test at once.
     */
    private fun MainActivity.webView() = window.decorView.findWebView()!!

    private fun log() = ShadowLog.getLogsForTag("WebViewDebug").map { it.msg }

    @Test
    fun launchLoadsTheIndexPage() {
        val webView = launch().get().webView()

        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(log().containsAll(listOf("========== Application Start ==========", "No cookies found for h5.app.example")))
    }

    @Test
    fun pageFinishedLogsCookieNamesAndLocalStorage() {
        val webView = launch().get().webView()
        CookieManager.getInstance().setCookie("https://h5.app.example", "sid=abc")
        CookieManager.getInstance().setCookie("https://h5.app.example", "lang=en")
        // Clearing here leaves only lines logged from onPageFinished onward, so startup output
        // cannot satisfy the checks below.
        ShadowLog.clear()

        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("localStorage"))
        // evaluateJavascript hands back a JSON-encoded string, so the expected log line is this
        // quoted, escaped text unchanged.
        val answer = "\"{\\\"token\\\":\\\"12 chars\\\"}\""
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(answer)

        val log = log()
        assertTrue(log.containsAll(listOf("Page finished loading: $url", "  Cookie: sid", "  Cookie: lang")))
        // Only cookie names may be logged; the values abc and en must never appear.
        assertFalse(log.any { "abc" in it || "=en" in it })
        val storage = log.indexOf("--- LocalStorage State ---")
        assertEquals(
            listOf(answer, "--- End LocalStorage State ---"),
            log.subList(storage + 1, storage + 3)
        )
    }

    @Test
    fun backGoesBackInPageHistoryElseClosesTheScreen() {
        val activity = launch().get()
        val webView = activity.webView()
        // With two entries, the first back press goes back once; after that the shadow has no
        // earlier entry, so the second press finishes the activity without another goBack.
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory("https://h5.app.example/#/pages/other")

        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecycleFlushesCookiesAndLogs() {
        val controller = launch()
        ShadowLog.clear()

        // Stop logs none of the tracked lines, so the expected order is pause, resume, pause, then
        // destroy followed by the final flush.
        controller.pause().resume().pause().stop().destroy()

        val steps = listOf(
            "Cookies flushed on pause", "========== Application Resume ==========",
            "========== Application Destroy ==========", "Cookies flushed to disk"
        )
        assertEquals(
            listOf(steps[0], steps[1], steps[0], steps[2], steps[3]),
            log().filter { it in steps }
        )
    }
}
