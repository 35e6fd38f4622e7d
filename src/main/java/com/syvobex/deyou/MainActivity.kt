/*
 * Shows a consent screen whose text links open RuleActivity with one of two URLs. On confirmation,
 * it reports a first open with a device id and moves to LoginActivity. While the screen is up, a
 * background request fills srcId, advertiserId and accessToken. openNext later gets oaid or imei,
 * sends firstOpn, and on code 200 calls jump. For appId "58" on the "vivo" channel, jump runs
 * upload and then upVivo, which read those shared values before navigating. All network work runs
 * in GlobalScope coroutines, so screen changes are posted with runOnUiThread.
 */
package com.syvobex.deyou

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.syvobex.deyou.bean.BaseBean
import com.syvobex.deyou.bean.DataBackBean
import com.syvobex.deyou.bean.UpVivoBean
import com.syvobex.deyou.bean.VivoData
import com.syvobex.deyou.util.appId
import com.syvobex.deyou.util.channel
import com.syvobex.deyou.util.flowRequest
import com.syvobex.deyou.util.next
import com.umeng.commonsdk.UMConfigure

import java.util.UUID

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ImmersionBar.with(this).init()

        findViewById<TextView>(R.id.cancel).setOnClickListener {
            finish()
        }

        // The offsets are fixed positions in toast_content: 31 until 39 covers eight characters
        // and 40 until 46 covers six. The string must therefore be at least 46 characters long, or
        // setSpan throws.
        val spannableBuilder = SpannableStringBuilder(this.getString(R.string.toast_content))
        spannableBuilder.setSpan(
            ForegroundColorSpan(Color.BLUE),
            31,
            39,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        spannableBuilder.setSpan(
            ForegroundColorSpan(Color.BLUE),
            40,
            46,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        // The clickable ranges match the coloured ones, so a tap on characters 31–38 opens the
        // ZC_URL page and a tap on 40–45 opens the YS_URL page.
        spannableBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@MainActivity, RuleActivity::class.java)
                intent.putExtra("type_url", ZC_URL)
                startActivity(intent)
            }
        }, 31, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@MainActivity, RuleActivity::class.java)
                intent.putExtra("type_url", YS_URL)
                startActivity(intent)
            }
        }, 40, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val contentTv = findViewById<TextView>(R.id.contentTv)
        // LinkMovementMethod routes taps on the TextView to the ClickableSpan handlers. Without
        // it, the spans would not react.
        contentTv.movementMethod = LinkMovementMethod.getInstance()
        contentTv.text = spannableBuilder

        val rule1 = findViewById<CheckBox>(R.id.rule1)
        val rule2 = findViewById<CheckBox>(R.id.rule2)


        // Only a code 200 reply overwrites the three shared fields, and any null part becomes an
        // empty string.
        GlobalScope.launch {
            val requestResult: Flow<BaseBean<DataBackBean>> = flowRequest {
                it.getVIVODataBack(appId.toInt())
            }
            requestResult.next { data ->
                if (data.code == 200) {
                    srcId = data.value?.srcId ?: ""
                    advertiserId = data.value?.advertiserId ?: ""
                    accessToken = data.value?.accessToken ?: ""
                    Log.e("data_back", data.value.toString())
                }
            }
        }

        findViewById<TextView>(R.id.ok).setOnClickListener {
            first = false
            openNext()
        }

        // Tapping either checkbox opens the same rule page as the matching text link.
        rule1.setOnClickListener {
            val intent = Intent(this, RuleActivity::class.java)
            intent.putExtra("type_url", ZC_URL)
            startActivity(intent)
        }

        rule2.setOnClickListener {
            val intent = Intent(this, RuleActivity::class.java)
            intent.putExtra("type_url", YS_URL)
            startActivity(intent)
        }

    }


    private fun jump() {
        if (appId == "58" && channel == "vivo") {
            upload()
        } else {
            // Reached from a background coroutine, so the activity change is posted to the UI thread.
            runOnUiThread {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }
    }


    private fun openNext() {
        // When isAndroid10 is set, the id comes from the OAID callback. Otherwise ANDROID_ID is
        // stored in imei. Both branches send the same firstOpn request.
        if (isAndroid10) {
            UMConfigure.getOaid(this) {
                if (it != null) {
                    oaid = it
                } else {
                    // Each UUID string is 36 characters, and removing its 4 dashes leaves 32, so
                    // the two together give a 64-character hex id.
                    oaid = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
                }
                GlobalScope.launch {
                    val requestResult: Flow<BaseBean<String>> = flowRequest {
                        it.firstOpn(oaid, appId.toInt())
                    }
                    requestResult.next { bean ->
                        if (bean.code == 200) {
                            // Only a code 200 reply sets activation and moves on. Any other code
                            // leaves the user on this screen.
                            activation = true
                            jump()
                        }
                    }
                }
            }
        } else {
            imei = Settings.System.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
            GlobalScope.launch {
                val requestResult: Flow<BaseBean<String>> = flowRequest {
                    it.firstOpn(imei, appId.toInt())
                }
                requestResult.next { bean ->
                    if (bean.code == 200) {
                        activation = true
                        jump()
                    }
                }
            }
        }

    }

    private fun upload() {
        val timestamp = System.currentTimeMillis()
        val random = UUID.randomUUID().toString()
        // The UUID string includes its dashes, so the nonce is its first 31 of 36 characters,
        // dashes included.
        val nonce = random.substring(0, 31)
        // accessToken and advertiserId come from the request started in onCreate, so the URL
        // carries whatever values they hold when this runs.
        val url = "${getString(R.string.vivo_host)}/openapi/v1/advertiser/behavior/upload?" +
                "access_token=$accessToken&timestamp=$timestamp&nonce=$nonce&" +
                "advertiser_id=$advertiserId"
        // The label uses the same isAndroid10 test that upVivo uses to pick oaid or imei, so the
        // label always matches the id sent.
        var type = "OAID"
        if (!isAndroid10) {
            type = "IMEI"
        }
        upVivo(type, url)
    }

    private fun upVivo(type: String, url: String) {

        val id = if (isAndroid10) {
            oaid
        } else {
            imei
        }
        val timestamp = System.currentTimeMillis()
        // This timestamp is taken separately from the one in the URL, so the two can differ by a
        // few milliseconds.
        val vivoData = VivoData(type, id, "ACTIVATION", timestamp)
        val data = ArrayList<VivoData>()
        data.add(vivoData)
        val upVivoBean = UpVivoBean("APP", packageName, srcId, data)


        GlobalScope.launch {
            val requestResult: Flow<BaseBean<String>> = flowRequest {
                it.uploadVIVO(url, upVivoBean)
            }
            // The reply code is not checked here, so any emitted response leads to LoginActivity.
            requestResult.next {
                runOnUiThread {
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                    finish()
                }
            }
        }
    }

    private fun uploadXm() {
        GlobalScope.launch {
            val requestResult: Flow<BaseBean<String>> = flowRequest {
                // This sends both stored ids plus the user agent and, like upVivo, opens
                // LoginActivity after any response.
                it.xmActive(imei, oaid, "APP_ACTIVE", getUserAgent(this@MainActivity))
            }
            requestResult.next {
                runOnUiThread {
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                    finish()
                }
            }
        }
    }
}
