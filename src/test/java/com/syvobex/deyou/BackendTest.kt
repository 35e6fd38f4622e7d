package com.syvobex.deyou

import android.app.Activity
import android.os.Looper
import com.google.gson.Gson
import com.syvobex.deyou.bean.Product
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Collections

/**
 * Runs each test against MockWebServer on base_url's port, answering each path with the body
 * put in [answers], and keeps every request that the app sends.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    private val server = MockWebServer()
    val answers = mutableMapOf<String, String>()
    /**
     * Synchronized because the server thread adds while the test thread reads; readers copy with
     * toList() before searching.
     */
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())

    @Before
    fun startServer() {
        // Values held in memory outlive a test; the app would fetch them anew on each start.
        dataList = ArrayList()
        appName = ""
        regUrl = ""
        ysUrl = ""
        // A path with no answer gets code 404, so a missing answer shows up as a failed call, not
        // a hang.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return MockResponse().setBody(answers[request.requestUrl!!.encodedPath()] ?: """{"code":404,"msg":"none"}""")
            }
        }
        // Every test takes port 8080, so two runs at once collide.
        server.start(8080)
    }

    @After
    fun stopServer() = server.shutdown()

    /** Runs the main looper until [done] holds; background requests post their results there. */
    fun waitFor(done: () -> Boolean) {
        // Ten seconds of wall time, not looper time.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep lets background threads deliver their results before idle() runs what they
            // posted.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun request(path: String): RecordedRequest {
        waitFor { requests.toList().any { it.requestUrl!!.encodedPath() == path } }
        // last, so a path requested twice yields the newest request.
        return requests.toList().last { it.requestUrl!!.encodedPath() == path }
    }

    fun nextScreen(activity: Activity): String? {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent it returns, so a second call sees the screen
        // after it.
        return shadowOf(activity).nextStartedActivity.component?.shortClassName
    }

    fun ok(value: String) = """{"code":200,"msg":"ok","value":$value}"""

    /**
     * The amount is 100 * id, for example 300 for id 3; the tag defaults to the plain tag.
     */
    fun product(id: Int, tag: String = "新品") =
        Product(id, "P$id", "http://localhost:8080/p$id", "1%", 100 * id, "3期", id, "", tag)

    fun products(vararg items: Product): String = ok(Gson().toJson(items))

    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    val toast: String? get() = ShadowToast.getTextOfLatestToast()
}
