/*
 * Shows a splash screen that counts down and then opens another screen, while fetching app
 * settings in the background. onCreate records the installed version code, starts the settings
 * request, then starts the countdown. The request writes the returned URLs, name and process into
 * variables declared outside this class. The countdown ends in jump, which a tap on jumpTv can
 * also reach early; jump then picks the next activity from the first and hasToken flags.
 */
package com.syvobex.deyou

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.syvobex.deyou.util.flowRequest
import com.syvobex.deyou.util.next
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

class GuidActivity : AppCompatActivity() {
    private var jumpTv: TextView? = null
    private var isFinish = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).init()
        setContentView(R.layout.act_guid)
        jumpTv = findViewById(R.id.jumpTv)
        // Kept in a variable declared outside this class rather than in a field of this activity.
        myVersionCode = packageManager.getPackageInfo(packageName, 0).versionCode

        getAppInfo()
        prepareJump()
    }

    private fun getAppInfo() {
        // GlobalScope is not tied to this activity, so the request keeps running after jump
        // finishes the activity; the app_id string must parse as an Int or toInt throws.
        GlobalScope.launch {
            flowRequest { it.getAppInfo(context.getString(R.string.app_id).toInt()) }.next {
                // Any other code, or a null value, leaves the shared variables unchanged.
                if (it.code == 200 && it.value != null) {
                    ysUrl = it.value.yinsiUrl
                    regUrl = it.value.regUrl
                    appName = it.value.name
                    process = it.value.process

                }

            }

        }
    }

    private fun prepareJump() {
        // The label shows 3, 2, 1, 0 one second apart; onFinish runs after the delay that follows
        // 0, about four seconds in, and never runs if lifecycleScope is cancelled first.
        countDownCoroutines(3, lifecycleScope, { jumpTv?.text = "跳过($it)" }, onFinish = {
            jump()
        })

        jumpTv?.setOnClickListener {
            jump()
        }
    }

    private fun jump() {
        // Both the countdown's onFinish and a tap on jumpTv reach here, so the flag lets only the
        // first call start an activity.
        if (!isFinish) {
            isFinish = true

            // first is checked before hasToken, so a first launch goes to MainActivity even when a
            // token exists.
            if (first) {
                startActivity(
                    Intent(
                        this@GuidActivity,
                        MainActivity::class.java
                    )
                )
            } else if (hasToken) {

                startActivity(
                    Intent(
                        this@GuidActivity,
                        HomeActivity::class.java
                    )
                )
            } else {

                startActivity(
                    Intent(
                        this@GuidActivity,
                        LoginActivity::class.java
                    )
                )
            }
            finish()
        }
    }

    private fun countDownCoroutines(
        total: Int,
        scope: CoroutineScope,
        onTick: (Int) -> Unit,
        onStart: (() -> Unit)? = null,
        onFinish: (() -> Unit)? = null
    ): Job {
        return flow {
            // Emits total + 1 values, from total down to 0 inclusive.
            for (i in total downTo 0) {
                emit(i)
                delay(1000) //减1
            }
        }//flow操作符，自定义操作
            .flowOn(Dispatchers.Main)
            .onStart { onStart?.invoke() }//flow操作符，开始回调
            .onCompletion { if (it == null) onFinish?.invoke() }//flow操作符，完成回调（取消时不调用）
            .onEach { onTick(it) }//flow操作符，订阅flow自动调用onEach的lambda表达式
            .launchIn(scope) //flow操作符，在scope协程作用域中调用订阅flow的作用
    }
}
