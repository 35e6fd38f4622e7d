package com.syvobex.deyou

import android.app.Activity
import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/**
 * Runs each test against MockWebServer on base_url's port, answering each path with the body
 * put in [answers], and keeps every request that the app sends.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    private val server = MockWebServer()
    val answers = mutableMapOf<String, String>()
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())

    @Before
    fun startServer() {
        dataList = ArrayList()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return MockResponse().setBody(answers[request.requestUrl!!.encodedPath()] ?: """{"code":404,"msg":"none"}""")
            }
        }
        server.start(8080)
    }

    @After
    fun stopServer() = server.shutdown()

    /** Runs the main looper until [done] holds; background requests post their results there. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun request(path: String): RecordedRequest {
        waitFor { requests.toList().any { it.requestUrl!!.encodedPath() == path } }
        return requests.toList().last { it.requestUrl!!.encodedPath() == path }
    }

    fun nextScreen(activity: Activity): String? {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component?.shortClassName
    }

    fun ok(value: String) = """{"code":200,"msg":"ok","value":$value}"""
}
