/*
 * Shows a feedback form above a list of the user's earlier feedback and any replies. onCreate
 * binds the inputs, loads the list, and wires a submit button that requires both fields before
 * push sends them. Requests run in GlobalScope coroutines through flowRequest and next, and view
 * changes are posted back with runOnUiThread. A successful submit clears the form and reloads the
 * list.
 */
package com.syvobex.deyou

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.syvobex.deyou.bean.FeedbackBean
import com.syvobex.deyou.util.flowRequest
import com.syvobex.deyou.util.next
import com.syvobex.deyou.view.AnswerItemView
import com.syvobex.deyou.view.FeedbackItemView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FeedbackActivity : AppCompatActivity(R.layout.act_feedback) {

    /**
     * Assigned in onCreate before any click or request callback can read them.
     */
    lateinit var feedbackEdt: EditText
    lateinit var phoneEdt: EditText
    lateinit var listView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar.with(this).init()

        feedbackEdt = findViewById(R.id.feedbackEdt)
        phoneEdt = findViewById(R.id.phoneEdt)
        listView = findViewById(R.id.listView)

        // The list loads on creation and again after a successful submit.
        getMyFeedback()

        findViewById<TextView>(R.id.ok).setOnClickListener {
            // Only an empty string is rejected, so input made only of spaces passes this check.
            if (feedbackEdt.text.toString().isEmpty()) {
                Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (phoneEdt.text.toString().isEmpty()) {
                Toast.makeText(this, "请输入联系方式", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            push()
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
    }

    private fun push() {
        val bean = FeedbackBean(feedbackEdt.text.toString(), phoneEdt.text.toString(), appName, null, null)
        GlobalScope.launch {
            flowRequest { it.feedback(bean) }.next {
                runOnUiThread {
                    feedbackEdt.setText("")
                    phoneEdt.setText("")
                    Toast.makeText(this@FeedbackActivity, "感谢您宝贵的建议！", Toast.LENGTH_SHORT).show()
                }
                // Runs outside runOnUiThread because getMyFeedback starts its own coroutine and
                // posts its own view changes.
                getMyFeedback()
            }
        }
    }

    private fun getMyFeedback() {
        GlobalScope.launch {
            // The list is fetched by phoneReal, not by the phone number typed into the form.
            flowRequest { it.getFeedbackByPhone(phoneReal) }.next {
                runOnUiThread {
                    // Clearing first keeps a reload from appending duplicate rows.
                    listView.removeAllViews()
                    // A null value leaves the list empty. Each item adds a feedback row, and an
                    // answer row follows it only when answer is non-null.
                    it.value?.forEach {
                        val feedbackView = FeedbackItemView(this@FeedbackActivity)
                        feedbackView.setData(it.feedback)
                        listView.addView(feedbackView)

                        if (it.answer != null) {
                            val answerView = AnswerItemView(this@FeedbackActivity)
                            answerView.setData(it.answer)
                            listView.addView(answerView)
                        }
                    }
                }
            }
        }
    }
}
