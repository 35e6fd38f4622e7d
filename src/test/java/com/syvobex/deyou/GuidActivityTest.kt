/*
 * Drives GuidActivity, the splash, and checks where it hands on. It covers the app info it
 * fetches, the countdown shown on the skip button, the screen chosen from first and hasToken, and
 * that skipping or leaving opens nothing later.
 */
package com.syvobex.deyou

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GuidActivityTest : BackendTest() {

    private fun splash() = Robolectric.buildActivity(GuidActivity::class.java).setup().get()

    @Test
    fun firstLaunchFetchesAppInfoCountsDownAndOpensAgreement() {
        answers["/api/app/info"] = ok("""{"appId":58,"name":"Loan","regUrl":"http://h/reg","yinsiUrl":"http://h/ys","process":2,"canDownload":0}""")
        val activity = splash()
        val jump = activity.findViewById<TextView>(R.id.jumpTv)
        // The count already reads 3 as soon as the activity is set up.
        assertEquals("跳过(3)", jump.text.toString())
        waitFor { appName == "Loan" }
        assertEquals(listOf("http://h/reg", "http://h/ys", 2, 1), listOf(ZC_URL, YS_URL, process, myVersionCode))
        assertEquals("58", request("/api/app/info").requestUrl!!.queryParameter("appId"))

        val shown = linkedSetOf(jump.text.toString())
        // Six one-second steps run past the end; the linked set keeps each distinct text once, in
        // order, which shows the count stops at 0.
        repeat(6) {
            idleFor(1)
            shown += jump.text.toString()
        }
        assertEquals(listOf("跳过(3)", "跳过(2)", "跳过(1)", "跳过(0)"), shown.toList())
        // A fresh run has first at its Pref default of true, so a first launch goes to
        // MainActivity.
        assertEquals(".MainActivity", nextScreen(activity))
    }

    @Test
    fun laterLaunchesOpenHomeWithATokenElseLogin() {
        first = false
        hasToken = true
        // Five seconds outrun the count in both cases.
        assertEquals(".HomeActivity", splash().also { idleFor(5) }.let(::nextScreen))
        hasToken = false
        assertEquals(".LoginActivity", splash().also { idleFor(5) }.let(::nextScreen))
    }

    @Test
    fun skipJumpsAtOnceAndOnlyOnce() {
        val activity = splash()
        activity.findViewById<TextView>(R.id.jumpTv).performClick()
        assertEquals(".MainActivity", nextScreen(activity))
        assertTrue(activity.isFinishing)
        idleFor(5)
        // The count's own end, five seconds later, must not start a second screen after the skip.
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun leavingBeforeTheCountEndsOpensNothing() {
        val splash = Robolectric.buildActivity(GuidActivity::class.java).setup()
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        idleFor(5)
        assertNull(shadowOf(splash.get()).peekNextStartedActivity())
    }
}
