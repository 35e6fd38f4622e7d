/*
 * Drives HomeActivity and its tab fragments on Robolectric, reading rows straight from each
 * screen's listView. Both HomeFragment and ProductFragment load /api/home and draw one row per
 * product. When a product is opened, it moves to the end of the shared dataList, and that list
 * also sets their order on the next load.
 */
package com.syvobex.deyou

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvobex.deyou.bean.Product
import com.syvobex.deyou.frag.HomeFragment
import com.syvobex.deyou.frag.MeFragment
import com.syvobex.deyou.frag.ProductFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The home screen, its three tabs and the product lists that two of them draw. */
class HomeActivityTest : BackendTest() {

    /**
     * Lazy, so each test can set answers and prefs before the activity is created and its Home tab
     * starts loading.
     */
    private val home by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }
    private fun shown() = home.supportFragmentManager.findFragmentById(R.id.container)!!
    private fun tab(id: Int) {
        home.findViewById<View>(id).performClick()
        // show() commits asynchronously, so the new fragment is in place only after the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rows(screen: View) = screen.findViewById<LinearLayout>(R.id.listView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }
    private fun titles(screen: View) = rows(screen).map { it.findViewById<TextView>(R.id.titleTv).text.toString() }
    /**
     * Pops the next started activity and reads the Product it carries under "data", the extra
     * WebActivity reads.
     */
    private fun opened(activity: FragmentActivity) = shadowOf(activity).nextStartedActivity.getSerializableExtra("data") as Product

    /** Hosts one fragment alone, so that its own order rule is the only one applied. */
    private fun alone(fragment: Fragment): FragmentActivity {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so requireView works straight after.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return host
    }

    @Test
    fun tabsShowHomeProductsAndMe() {
        assertTrue(shown() is HomeFragment)
        tab(R.id.productTab)
        assertTrue(shown() is ProductFragment)
        tab(R.id.meTab)
        assertTrue(shown() is MeFragment)
        tab(R.id.homeTab)
        assertTrue(shown() is HomeFragment)
    }

    @Test
    fun homeDrawsTheProductsAndGoOpensTheTopOneAndMovesItToTheEnd() {
        answers["/api/home"] = products(product(1, "下款快"), product(2, "快速"), product(3))
        val screen = shown().requireView()
        waitFor { rows(screen).size == 3 }
        // The list request carries the appId the app sends, which these tests expect to be 58.
        assertEquals("58", request("/api/home").requestUrl!!.queryParameter("appId"))
        assertEquals(listOf("P1", "P2", "P3"), titles(screen))
        val tags = rows(screen).map { shadowOf(it.findViewById<View>(R.id.tagTipTv).background).createdFromResId }
        // Each row's tag background follows its tag text: here the first tag gets bg_1, the second
        // gets bg_5, and product()'s default tag gets bg_2.
        assertEquals(listOf(R.drawable.shape_tag_bg_1, R.drawable.shape_tag_bg_5, R.drawable.shape_tag_bg_2), tags)

        // goBtn acts on the top row: product 1 is opened, then moved to the end both on screen and
        // in dataList.
        screen.findViewById<View>(R.id.goBtn).performClick()
        assertEquals(1, opened(home).id)
        assertEquals(listOf("P2", "P3", "P1"), titles(screen))
        assertEquals(listOf(2, 3, 1), dataList.map { it.id })
    }

    @Test
    fun homeDrawsASingleProduct() {
        answers["/api/home"] = products(product(1))
        val screen = shown().requireView()
        waitFor { rows(screen).size == 1 }
    }

    @Test
    fun productsTabDrawsTheListAndARowOpensItsProductAndMovesItToTheEnd() {
        answers["/api/home"] = products(product(1), product(2), product(3))
        // Switching tabs builds a new ProductFragment, which loads the same /api/home list.
        tab(R.id.productTab)
        val screen = shown().requireView()
        waitFor { rows(screen).size == 3 }
        // Here a click on the row itself opens the product, with the same move of product 1 to the
        // end.
        rows(screen)[0].performClick()
        assertEquals(1, opened(home).id)
        assertEquals(listOf("P2", "P3", "P1"), titles(screen))
    }

    @Test
    fun bothListsKeepTheStoredOrderAppendNewIdsAndDropGoneOnes() {
        answers["/api/home"] = products(product(1), product(2), product(3))
        // dataList is set afresh before each fragment, since the first pass reorders it.
        for (fragment in listOf(HomeFragment(), ProductFragment())) {
            // Stored order 3,1,4 against the answer 1,2,3: both fragments keep 3 then 1 as stored,
            // drop 4 since the answer lacks it, and append the new 2, giving P3, P1, P2.
            dataList = arrayListOf(product(3), product(1), product(4))
            val host = alone(fragment)
            waitFor { rows(fragment.requireView()).size == 3 }
            assertEquals(listOf("P3", "P1", "P2"), titles(fragment.requireView()))
            // Row 1 is P1; opening it moves it to the end, so dataList becomes 3, 2, 1, which
            // shows dataList now holds the merged order.
            rows(fragment.requireView())[1].performClick()
            assertEquals(1, opened(host).id)
            assertEquals(listOf(3, 2, 1), dataList.map { it.id })
        }
    }

    /**
     * A finger dragged down the list shows the spinner; the list reloads once the spinner has
     * settled, at the end of an animation that Robolectric doesn't draw, so its end is called here.
     */
    private fun pull(swipe: SwipeRefreshLayout) {
        shadowOf(Looper.getMainLooper()).idle()
        val time = SystemClock.uptimeMillis()
        // One gesture from y 10 down to 900, far enough for the layout to start refreshing; all
        // events share one time stamp.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 50f, y, 0))
        }
        // onAnimationEnd is protected on View, so it is made accessible and invoked by reflection
        // on the layout's second child.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(swipe.getChildAt(1))
    }

    @Test
    fun aPullThatGetsAnErrorOrNoProductsStopsTheSpinner() {
        // Home gets an error body and Products an empty list; either way the spinner must stop.
        for ((fragment, answer) in listOf(HomeFragment() to """{"code":500,"msg":"down"}""", ProductFragment() to products())) {
            answers["/api/home"] = answer
            val loads = requests.size
            alone(fragment)
            val swipe = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)
            pull(swipe)
            assertTrue(swipe.isRefreshing)
            // Two new requests: the load when the fragment was created and the one the pull
            // started.
            waitFor { requests.size == loads + 2 }
            waitFor { !swipe.isRefreshing }
        }
    }

    @Test
    fun meShowsTheMaskedPhoneAndOpensFeedback() {
        // Set before the tab click, since MeFragment reads phoneStr only when its view is built.
        phoneStr = "138****5678"
        tab(R.id.meTab)
        val screen = shown().requireView()
        assertEquals("138****5678", screen.findViewById<TextView>(R.id.phoneTv).text.toString())
        screen.findViewById<View>(R.id.feedbackBtn).performClick()
        assertEquals(".FeedbackActivity", nextScreen(home))
    }
}
