/*
 * Opens WebActivity and RuleActivity with the extras they read. Through Robolectric's WebView
 * shadow it checks the address each one loaded, and it also checks the view counts the product
 * page reports.
 */
package com.syvobex.deyou

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The product page and the agreement pages. */
class PagesTest : BackendTest() {

    private fun shownUrl(activity: android.app.Activity) = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun productPageShowsItsUrlAndReportsAPvAndAUv() {
        // Stored before the start, since the UV request sends userId.
        userId = 7
        // Only addPv gets an answer; addUv receives the dispatcher's 404 body, and the test checks
        // only that it was sent.
        answers["/api/home/addPv"] = ok("\"ok\"")
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java).putExtra("data", product(4))
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals("http://localhost:8080/p4", shownUrl(activity))
        val pv = request("/api/home/addPv").requestUrl!!
        // pid is the product id, and appId is the one the app sends, expected as 58.
        assertEquals(listOf("4", "58"), listOf(pv.queryParameter("pid"), pv.queryParameter("appId")))
        val uv = request("/api/home/addUv").requestUrl!!
        assertEquals(listOf("4", "58", "7"), listOf(uv.queryParameter("pid"), uv.queryParameter("appId"), uv.queryParameter("userId")))
    }

    @Test
    fun agreementPageShowsTheUrlItIsHanded() {
        val intent = Intent(RuntimeEnvironment.getApplication(), RuleActivity::class.java).putExtra("type_url", "http://h/reg")
        assertEquals("http://h/reg", shownUrl(Robolectric.buildActivity(RuleActivity::class.java, intent).setup().get()))
    }
}
