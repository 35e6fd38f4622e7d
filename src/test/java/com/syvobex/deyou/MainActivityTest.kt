/*
 * Covers MainActivity, the agreement screen opened on a first launch. Agreeing reports activation
 * to the backend and to the advertiser upload, then opens login. Each of the two linked titles and
 * the two boxes opens RuleActivity with its page.
 */
package com.syvobex.deyou

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : BackendTest() {

    @Test
    fun agreeReportsActivationAndOpensLogin() {
        // This answer fills srcId, advertiserId and accessToken, which the upload below sends.
        answers["/api/vivo"] = ok("""{"accessToken":"tok","advertiserId":"adv","srcId":"src"}""")
        answers["/api/activation/add"] = ok("\"ok\"")
        answers["/openapi/v1/advertiser/behavior/upload"] = ok("\"ok\"")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for those values to be stored before agreeing, since the upload carries them.
        waitFor { srcId == "src" }

        activity.findViewById<TextView>(R.id.ok).performClick()

        assertEquals(".LoginActivity", nextScreen(activity))
        assertFalse(first)
        assertTrue(activation)
        // The activation request sends whatever oaid holds, under the imei parameter.
        assertEquals(oaid, request("/api/activation/add").requestUrl!!.queryParameter("imei"))
        val upload = request("/openapi/v1/advertiser/behavior/upload")
        assertEquals("tok", upload.requestUrl!!.queryParameter("access_token"))
        assertEquals("adv", upload.requestUrl!!.queryParameter("advertiser_id"))
        val body = upload.body.readUtf8()
        assertTrue(body, body.contains("\"srcId\":\"src\"") && body.contains("\"userIdType\":\"OAID\",\"userId\":\"$oaid\",\"cvType\":\"ACTIVATION\""))
    }

    @Test
    fun titlesAndBoxesOpenTheAgreementPagesAndCancelCloses() {
        // Set directly, since ZC_URL and YS_URL read these two.
        regUrl = "http://h/reg"
        ysUrl = "http://h/ys"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun opened() = shadowOf(activity).nextStartedActivity.getStringExtra("type_url")
        val content = activity.findViewById<TextView>(R.id.contentTv)
        val text = content.text as Spanned
        // Spans are sorted by where they start, so index 0 is the registration title and index 1
        // the privacy one.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《用户注册协议》", "《隐私政策》"), spans.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })

        spans[0].onClick(content)
        assertEquals("http://h/reg", opened())
        spans[1].onClick(content)
        assertEquals("http://h/ys", opened())
        // A click on each box opens the same page as its title.
        activity.findViewById<CheckBox>(R.id.rule1).performClick()
        assertEquals("http://h/reg", opened())
        activity.findViewById<CheckBox>(R.id.rule2).performClick()
        assertEquals("http://h/ys", opened())

        activity.findViewById<TextView>(R.id.cancel).performClick()
        assertTrue(activity.isFinishing)
    }
}
