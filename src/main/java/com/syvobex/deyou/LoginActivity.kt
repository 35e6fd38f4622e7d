/*
 * Runs a phone-number login screen that signs in with either a password or an SMS code, switching
 * between the two forms through the shared passwordLogin flag. onCreate binds the views and click
 * handlers. The login button validates the agreement box and the phone number, disables itself,
 * and hands off to passwordLogin() or codeLogin(); the server response re-enables the button. On a
 * 200 response the masked and raw phone number, the token flag and the user id are stored in
 * package-level properties and HomeActivity is opened, and an id prefixed with "new" also triggers
 * upload() to report a registration event. captcha() requests a code and locks the code button for
 * a countdown.
 */
package com.syvobex.deyou

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.gyf.immersionbar.ImmersionBar
import com.syvobex.deyou.bean.LoginBean
import com.syvobex.deyou.bean.UpVivoBean
import com.syvobex.deyou.bean.VivoData
import com.syvobex.deyou.util.appId
import com.syvobex.deyou.util.flowRequest
import com.syvobex.deyou.util.next

import java.util.UUID
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class LoginActivity:AppCompatActivity(R.layout.act_login) {

    lateinit var loginBtn:TextView

    lateinit var codeBtn:TextView

    private lateinit var codeEdt:EditText

    private lateinit var passLayout:LinearLayout

    private lateinit var codeLayout:LinearLayout

    /**
     * False means the code form is active. The switch button flips it, and both the login and code
     * buttons read it to choose their path.
     */
    private var passwordLogin = false

    private lateinit var passwordEdt:EditText

    /**
     * True while the password is shown as plain text. It is flipped after every tap on showBtn, so
     * the next tap does the opposite.
     */
    private var isShow = false

    lateinit var phoneEdt:EditText


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).init()

        loginBtn = findViewById(R.id.loginBtn)
        codeBtn = findViewById(R.id.codeBtn)
        codeEdt = findViewById(R.id.codeEdt)
        passLayout = findViewById(R.id.passLayout)
        codeLayout = findViewById(R.id.codeLayout)
        passwordEdt = findViewById(R.id.passwordEdt)
        phoneEdt = findViewById(R.id.phoneEdt)

        findViewById<TextView>(R.id.ruleTv).run {
            // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod. The
            // transparent highlight stops a coloured box from flashing over the tapped span.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            text = changeText()
        }
        findViewById<TextView>(R.id.switchBtn).run {
            setOnClickListener {
               // After each tap the label names the other mode, the one a further tap would switch
               // to.
               if (passwordLogin){
                   passwordLogin = false
                   codeLayout.visible()
                   passLayout.gone()
                   text = "密码登录"
               }else{
                   passwordLogin = true
                   codeLayout.gone()
                   passLayout.visible()
                   text = "验证码登录"
               }
            }
        }
        findViewById<ImageView>(R.id.showBtn).run {
            setOnClickListener {
                if (!isShow){
                    // The text class stays the same; only the variation changes between visible
                    // and masked password.
                    passwordEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                }else{
                    passwordEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                }
                // Puts the cursor back at the end of the text after the input type changes. An
                // empty or null text gives position 0.
                passwordEdt.setSelection(passwordEdt.text?.length ?: 0)
                isShow = !isShow
            }
        }

        // The agreement check is read only at tap time, so ticking it later needs no extra
        // listener.
        val ruleBtn = findViewById<RadioButton>(R.id.rule)
        loginBtn.setOnClickListener {
            // The checks run in order and the first failure shows a toast and returns, leaving the
            // button enabled and no request sent.
            if (!ruleBtn.isChecked){
                Toast.makeText(this, "请先阅读并同意协议内容！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val phone = phoneEdt.text.toString()
            if (phone.isEmpty()){
                Toast.makeText(this, "手机号不能为空！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isPhoneNum(phoneEdt.text.toString())){
                Toast.makeText(this, "手机号格式不正确！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (passwordLogin){
                if (passwordEdt.text.toString().isEmpty()){
                    Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The button is disabled and relabelled only after validation passes. This blocks
                // a second request until the response handler restores it.
                loginBtn.isClickable = false
                loginBtn.text = "登录中..."
                passwordLogin()
            }else{
                if (codeEdt.text.toString().isEmpty()){
                    Toast.makeText(this, "验证码不能为空！", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                loginBtn.isClickable = false
                loginBtn.text = "登录中..."
                codeLogin()
            }
        }

        codeBtn.setOnClickListener {
            if (phoneEdt.text.toString().isEmpty()){
                Toast.makeText(this, "手机号不能为空！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isPhoneNum(phoneEdt.text.toString())){
                Toast.makeText(this, "手机号格式不正确！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // In password mode a valid phone number passes the checks but no code is requested.
            if (!passwordLogin){
                captcha()
            }
        }
    }

    /**
     * Sends the phone and password with a null code. Only the button reset is posted with
     * runOnUiThread; the rest of the handler runs wherever next delivers the result.
     */
    private fun passwordLogin(){
        val loginBean = LoginBean(
            phoneEdt.text.toString(),
            passwordEdt.text.toString(),
            null,
            appId
        )
        GlobalScope.launch {
            flowRequest({
                it.loginPass(loginBean)
            }).next {
                runOnUiThread {
                    loginBtn.isClickable = true
                    loginBtn.text = "登录"
                }
                if (it.code == 200){
                    phoneStr = hidePhoneNo(phoneEdt.text.toString())
                    phoneReal = phoneEdt.text.toString()
                    hasToken = true
                    it.value?.let {value->
                        if (value.startsWith("new")){
                            com.syvobex.deyou.userId = value.replace("new","").toInt()
                            upload()
                        }else{
                            com.syvobex.deyou.userId = value.toInt()
                        }
                        startActivity(Intent(this@LoginActivity,HomeActivity::class.java))
                        finish()
                    }
                }else{
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "登录失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Works the same way as passwordLogin, but sends the SMS code instead of the password. Here
     * the whole response handler, including storing the values and navigating, runs inside
     * runOnUiThread.
     */
    private fun codeLogin(){
        val loginBean = LoginBean(
            phoneEdt.text.toString(),
            null,
            codeEdt.text.toString(),
            appId
        )
        GlobalScope.launch {
            flowRequest({
                it.loginCode(loginBean)
            }).next {
                runOnUiThread {
                    loginBtn.isClickable = true
                    loginBtn.text = "登录"
                    if (it.code == 200){
                        phoneStr = hidePhoneNo(phoneEdt.text.toString())
                        phoneReal = phoneEdt.text.toString()
                        hasToken = true
                        it.value?.let {value->
                            if (value.startsWith("new")){
                                com.syvobex.deyou.userId = value.replace("new","").toInt()
                                upload()
                            }else{
                                com.syvobex.deyou.userId = value.toInt()
                            }
                            startActivity(Intent(this@LoginActivity,HomeActivity::class.java))
                            finish()
                        }
                    }else{
                        Toast.makeText(this@LoginActivity, "登录失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Sends the phone number with appName. Only a 200 response locks the code button and starts
     * the countdown; any other code just shows a failure toast.
     */
    private fun captcha(){
        GlobalScope.launch {
            flowRequest({
                it.captcha(phoneEdt.text.toString(),appName)
            }).next {
                runOnUiThread {
                    if (it.code == 200){
                        codeBtn.isClickable = false
                        codeBtn.background = resources.getDrawable(R.drawable.shape_code_no_click_bg)
                        // Ticks run from 60 to 0, 61 values in all, each followed by a one-second
                        // delay, so the button unlocks about 61 seconds later. Because the
                        // countdown runs in lifecycleScope, it is cancelled when the activity is
                        // destroyed, and onCompletion still runs in that case.
                        countDown(60, lifecycleScope, {
                            codeBtn.text  = "重新获取(${it}s)"
                        }, onFinish ={
                            codeBtn.text = "重新获取"
                            codeBtn.isClickable = true
                            codeBtn.background  = resources.getDrawable(R.drawable.shape_code_bg)
                        })
                        Toast.makeText(this@LoginActivity, "发送成功", Toast.LENGTH_SHORT).show()
                    }else{
                        Toast.makeText(this@LoginActivity, "发送失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun isPhoneNum(phone: String): Boolean {
        // Matches exactly 11 digits that start with 13 through 19. For example, "13812345678"
        // passes, while "12812345678" and the 10-digit "1381234567" fail.
        val pattern = Pattern.compile("^(13|14|15|16|17|18|19)\\d{9}\$")
        val matcher = pattern.matcher(phone)
        return matcher.matches()
    }

    /**
     * Does nothing unless appId equals "56". After the response it opens HomeActivity and finishes
     * this screen.
     */
    private fun uploadXm(){
        if (appId != "56"){
            return
        }
        GlobalScope.launch {
            flowRequest({
                // When isAndroid10 is true, only oaid is sent and the IMEI is blank. Otherwise
                // only the IMEI is sent.
                val imeiStr = if (isAndroid10) "" else imei
                val imOaid = if (isAndroid10) oaid else ""
                // The user agent is sent along with the "APP_REGISTER" event name.
                val ua = getUserAgent(this@LoginActivity)
                it.xmActive(imeiStr,imOaid,"APP_REGISTER",ua)
            }).next {
                startActivity(Intent(this@LoginActivity,HomeActivity::class.java))
                finish()
            }
        }
    }

    // Reports the registration event to the vivo marketing API
    fun upload(){
        Log.e("vivo上传注册：",this.toString())
        val timeStamp = System.currentTimeMillis()
        // A UUID string is 36 characters long, so this keeps its first 31, hyphens included.
        val nonce = UUID.randomUUID().toString().substring(0,31)
        // The access token, millisecond timestamp, nonce and advertiser id travel in the query
        // string. The event itself goes in the request body.
        val baseUrl = "${getString(R.string.vivo_host)}/openapi/v1/advertiser/behavior/upload?access_token=$accessToken&timestamp=$timeStamp&nonce=$nonce&advertiser_id=$advertiserId"
        // OAID is used when isAndroid10 is true and IMEI otherwise, the same rule uploadXm
        // follows.
        val deviceType = if (isAndroid10) "OAID" else "IMEI"
        val deviceNum = if (isAndroid10) oaid else imei
        // This is a second clock read, so it can differ slightly from the timestamp in the URL.
        val eventTime = System.currentTimeMillis()
        val valueData = VivoData(deviceType,deviceNum,"REGISTER",eventTime)
        val valueDataList = ArrayList<VivoData>()
        valueDataList.add(valueData)
        // The body carries a single REGISTER event for this package and srcId.
        val upLoadBean = UpVivoBean("APP", packageName,srcId,valueDataList)
        GlobalScope.launch {
            flowRequest({
                it.uploadVIVO(baseUrl,upLoadBean)
            }).next {
                Log.e("vivo上传注册：",it.toString())
                // The login has already opened Home and finished this screen.
                if (isFinishing) return@next
                startActivity(Intent(this@LoginActivity,HomeActivity::class.java))
                finish()
            }
        }
    }

    // Emits total down to 0, one value per second, on the main thread
    private fun countDown(
        total: Int,
        scope: CoroutineScope,
        onTick: (Int) -> Unit,
        onStart: (() -> Unit)? = null,
        onFinish: (() -> Unit)? = null
    ): Job {
        // emit runs before delay, so onTick fires immediately with total and then once a second.
        // flowOn moves only the upstream loop to Main. launchIn collects in the given scope, and
        // the returned Job can cancel the countdown.
        return flow {
            for (i in total downTo 0) {
                emit(i)
                delay(1000L)
            }
        }.flowOn(Dispatchers.Main)
            .onStart { onStart?.invoke() }
            .onCompletion { onFinish?.invoke() }
            .onEach { onTick(it) }
            .launchIn(scope)
    }

    // Masks all but the first three and last four characters
    fun hidePhoneNo (phoneNo:String) :String {
        val phoneNum = StringBuffer()
        // Index i is masked when 3 ≤ i < length − 4. For "13812345678", indices 3 to 6 are masked,
        // giving "138****5678". A string of seven characters or fewer comes back unchanged.
        for( i in 0..phoneNo.length - 1){
            if (i >= 3 && i < phoneNo.length - 1 - 3){
                phoneNum.append("*")
            }else{
                phoneNum.append(phoneNo[i])
            }
        }
        return phoneNum.toString()
    }

    private fun changeText():SpannableString{
        // The string is 19 characters long. Span 7–13 covers the first bracketed title with its
        // brackets, and span 13–19 covers the second; each end index is exclusive.
        val str = "登录即代表同意《注册协议》《隐私政策》"
        val spanText = SpannableString(str)
        spanText.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                // Each span opens RuleActivity and passes its own address under the "type_url"
                // extra.
                startActivity(Intent(this@LoginActivity,RuleActivity::class.java).putExtra("type_url",
                    ZC_URL))
            }
        },7,13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanText.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                startActivity(Intent(this@LoginActivity,RuleActivity::class.java).putExtra("type_url",
                    YS_URL))
            }
        },13,19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spanText
    }
}
