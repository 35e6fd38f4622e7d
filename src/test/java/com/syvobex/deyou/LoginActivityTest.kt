/*
 * Drives LoginActivity against BackendTest's server: the code login with its captcha request and
 * register upload, the ordered input checks, a failed password login, and the resend countdown of
 * the code button. Each test checks what the app sends and the toasts it shows.
 */
package com.syvobex.deyou

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class LoginActivityTest : BackendTest() {

    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }
    private fun text(id: Int) = activity.findViewById<TextView>(id)
    private fun type(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    @Test
    fun codeLoginOfANewUserKeepsItReportsRegisterAndOpensHome() {
        appName = "Loan"
        oaid = "device-oaid"
        accessToken = "tok"
        answers["/api/login/captcha"] = ok("\"ok\"")
        // The answer "new12" is expected to end up as userId 12 and to trigger the register upload
        // checked below.
        answers["/api/login/code"] = ok("\"new12\"")
        answers["/openapi/v1/advertiser/behavior/upload"] = ok("\"ok\"")
        // The agreement box must be checked, or the login stops at the first check with a toast.
        activity.findViewById<RadioButton>(R.id.rule).isChecked = true
        type(R.id.phoneEdt, "13812345678")

        text(R.id.codeBtn).performClick()
        val captcha = request("/api/login/captcha").requestUrl!!
        assertEquals(listOf("13812345678", "Loan"), listOf(captcha.queryParameter("phone"), captcha.queryParameter("appName")))
        waitFor { toast == "发送成功" }

        type(R.id.codeEdt, "123456")
        text(R.id.loginBtn).performClick()
        assertEquals("""{"phone":"13812345678","code":"123456","appId":"58"}""", request("/api/login/code").body.readUtf8())
        assertEquals(".HomeActivity", nextScreen(activity))
        // phoneStr keeps the first three and last four digits with four stars between them, while
        // phoneReal keeps the full number.
        assertEquals(listOf<Any>(12, "138****5678", "13812345678", true), listOf(userId, phoneStr, phoneReal, hasToken))
        val upload = request("/openapi/v1/advertiser/behavior/upload")
        assertEquals("tok", upload.requestUrl!!.queryParameter("access_token"))
        // The register upload names the user by the stored oaid, not by the phone or userId.
        assertTrue(upload.body.readUtf8().contains("\"userId\":\"device-oaid\",\"cvType\":\"REGISTER\""))
        // Home opens once: the upload's answer doesn't open it again.
        waitFor { ShadowLog.getLogsForTag("vivo上传注册：").size == 2 }
        // The pause gives a late second start time to show up before the check.
        Thread.sleep(200)
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun checksRunInOrderAndSendNothing() {
        // The toast is read straight after the click, since each check fails before anything is
        // sent.
        fun login(): String? = text(R.id.loginBtn).performClick().let { toast }
        assertEquals("请先阅读并同意协议内容！", login())
        activity.findViewById<RadioButton>(R.id.rule).isChecked = true
        assertEquals("手机号不能为空！", login())
        // A wrong second digit, ten digits, twelve digits and a letter are each rejected, while
        // numbers starting 138 and 199 pass.
        for (phone in listOf("12812345678", "1381234567", "138123456789", "1381234567a")) {
            type(R.id.phoneEdt, phone)
            assertEquals(phone, "手机号格式不正确！", login())
        }
        type(R.id.phoneEdt, "19912345678")
        assertEquals("验证码不能为空！", login())
        // In password mode the empty code no longer stops the login; the empty password does.
        text(R.id.switchBtn).performClick()
        assertEquals("密码不能为空！", login())
        assertTrue(requests.isEmpty())
    }

    @Test
    fun failedPasswordLoginToastsAndFreesTheButton() {
        // The toast does not show the server's msg; the app shows its own fixed login-failed text.
        answers["/api/login/pass"] = """{"code":401,"msg":"login failed"}"""
        activity.findViewById<RadioButton>(R.id.rule).isChecked = true
        text(R.id.switchBtn).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.codeLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.passLayout).visibility)
        assertEquals("验证码登录", text(R.id.switchBtn).text.toString())
        type(R.id.phoneEdt, "13812345678")
        type(R.id.passwordEdt, "secret")

        text(R.id.loginBtn).performClick()
        // The button is made unclickable while the request is out and freed when the failure comes
        // back.
        assertFalse(text(R.id.loginBtn).isClickable)
        assertEquals("""{"phone":"13812345678","password":"secret","appId":"58"}""", request("/api/login/pass").body.readUtf8())
        waitFor { toast == "登录失败" }
        assertTrue(text(R.id.loginBtn).isClickable)
        assertEquals("登录", text(R.id.loginBtn).text.toString())
        assertFalse(hasToken)
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun codeButtonWaitsSixtySecondsAfterACodeIsSent() {
        // No agreement box is checked here: sending a code needs only the phone.
        answers["/api/login/captcha"] = ok("\"ok\"")
        type(R.id.phoneEdt, "13812345678")
        val codeBtn = text(R.id.codeBtn)
        codeBtn.performClick()
        // The wait lets the captcha answer reach the main looper before the countdown is checked.
        waitFor { !codeBtn.isClickable }
        assertEquals(R.drawable.shape_code_no_click_bg, shadowOf(codeBtn.background).createdFromResId)
        // Thirty seconds in, the button still counts and stays locked; after 62 seconds in total
        // the sixty-second wait is over and the button is restored.
        idleFor(30)
        assertTrue(codeBtn.text.startsWith("重新获取(") && !codeBtn.isClickable)
        idleFor(32)
        assertEquals("重新获取", codeBtn.text.toString())
        assertTrue(codeBtn.isClickable)
        assertEquals(R.drawable.shape_code_bg, shadowOf(codeBtn.background).createdFromResId)
    }
}
