/*
 * Drives FeedbackActivity against BackendTest's server: it lists the past entries fetched by
 * phone, each followed by its answer if it has one, and checks a submit and the field checks that
 * come before it.
 */
package com.syvobex.deyou

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.syvobex.deyou.view.AnswerItemView
import com.syvobex.deyou.view.FeedbackItemView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class FeedbackActivityTest : BackendTest() {

    /**
     * Lazy, so prefs and answers are set before the activity starts loading.
     */
    private val activity by lazy { Robolectric.buildActivity(FeedbackActivity::class.java).setup().get() }
    private fun edit(id: Int) = activity.findViewById<EditText>(id)

    /** Each row as its kind and its text: an answer stands right under the entry it answers. */
    private fun rows() = activity.findViewById<LinearLayout>(R.id.listView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.map {
            // Anything that is not an answer row is cast to FeedbackItemView, so another kind of
            // row fails the test.
            when (it) {
                is AnswerItemView -> "A:" + it.findViewById<TextView>(R.id.answerTv).text
                else -> "F:" + (it as FeedbackItemView).findViewById<TextView>(R.id.feedbackTv).text
            }
        }
    }

    /**
     * A null answer is written as JSON null, and any other answer is quoted.
     */
    private fun entry(text: String, answer: String?) =
        """{"feedback":"$text","phone":"13812345678","appName":"Loan","id":1,"answer":${answer?.let { "\"$it\"" }}}"""

    @Test
    fun listsAnswersUnderEntriesAndSubmitsThanksAndReloads() {
        phoneReal = "13812345678"
        appName = "Loan"
        answers["/api/feedback/byPhone"] = ok("[${entry("f1", "a1")},${entry("f2", null)}]")
        answers["/api/feedback/add"] = ok("\"ok\"")
        waitFor { rows() == listOf("F:f1", "A:a1", "F:f2") }
        // The list is fetched by the stored phoneReal, not by a number typed on the screen.
        assertEquals("13812345678", request("/api/feedback/byPhone").requestUrl!!.queryParameter("phone"))

        // Swapped before the submit, so the reload that follows a success shows f3.
        answers["/api/feedback/byPhone"] = ok("[${entry("f1", "a1")},${entry("f2", null)},${entry("f3", null)}]")
        edit(R.id.feedbackEdt).setText("f3")
        edit(R.id.phoneEdt).setText("13900000000")
        activity.findViewById<TextView>(R.id.ok).performClick()
        // The body sends the typed phone and appName, with no id or answer.
        assertEquals("""{"feedback":"f3","phone":"13900000000","appName":"Loan"}""", request("/api/feedback/add").body.readUtf8())
        waitFor { toast == "感谢您宝贵的建议！" }
        // Both fields are cleared after success; joining their texts gives an empty string only if
        // each one is empty.
        assertEquals("", edit(R.id.feedbackEdt).text.toString() + edit(R.id.phoneEdt).text)
        waitFor { rows() == listOf("F:f1", "A:a1", "F:f2", "F:f3") }
    }

    @Test
    fun bothFieldsAreNeededBeforeASubmit() {
        activity.findViewById<TextView>(R.id.ok).performClick()
        assertEquals("请输入反馈内容", toast)
        edit(R.id.feedbackEdt).setText("f")
        activity.findViewById<TextView>(R.id.ok).performClick()
        assertEquals("请输入联系方式", toast)
    }
}
