package com.syvobex.deyou

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: does the host's part, as Android's launcher would. Launches the manifest's launcher
 * activity, runs the main looper through the splash and prints the screen it hands on to. Needs
 * the backend stand-in running (stubs/backend.js); not a test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher activity; the !! fails if none is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        println("started ${launcher.simpleName}")
        // The splash counts down four seconds of the looper's clock while the app info arrives.
        var ticks = 0
        // Stops once the splash has started a next screen and the app info has set appName, or
        // after 300 rounds, which is 30 seconds of looper time.
        while ((shadowOf(activity).peekNextStartedActivity() == null || appName.isEmpty()) && ticks++ < 300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // idleFor only moves the looper's clock, so the request thread needs real time to
            // answer.
            Thread.sleep(20)
        }
        println("app info: appName=$appName regUrl=$regUrl ysUrl=$ysUrl process=$process")
        println("handed on to ${shadowOf(activity).nextStartedActivity?.component?.className}")
    }
}
