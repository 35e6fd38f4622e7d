package com.syvobex.deyou

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : BackendTest() {

    @Test
    fun agreeReportsActivationAndOpensLogin() {
        answers["/api/vivo"] = ok("""{"accessToken":"tok","advertiserId":"adv","srcId":"src"}""")
        answers["/api/activation/add"] = ok("\"ok\"")
        answers["/openapi/v1/advertiser/behavior/upload"] = ok("\"ok\"")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { srcId == "src" }

        activity.findViewById<TextView>(R.id.ok).performClick()

        assertEquals(".LoginActivity", nextScreen(activity))
        assertFalse(first)
        assertEquals(oaid, request("/api/activation/add").requestUrl!!.queryParameter("imei"))
        val upload = request("/openapi/v1/advertiser/behavior/upload")
        assertEquals("tok", upload.requestUrl!!.queryParameter("access_token"))
        val body = upload.body.readUtf8()
        assert(body.contains("\"cvType\":\"ACTIVATION\"") && body.contains("\"srcId\":\"src\"")) { body }
    }
}
