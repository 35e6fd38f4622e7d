package com.syvobex.deyou

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.syvobex.deyou.bean.Product
import com.syvobex.deyou.util.appId
import com.syvobex.deyou.util.flowRequest
import com.syvobex.deyou.util.next
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Shows the page of the Product handed on as "data", and reports the visit as a PV and a UV.
 */
class WebActivity : AppCompatActivity(R.layout.act_web) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).init()

        // Throws if "data" is missing or isn't a Product, so every caller must put one.
        val product = intent.getSerializableExtra("data") as Product
        findViewById<WebView>(R.id.webView).run {
            // Links open inside this view rather than in a browser.
            webViewClient = WebViewClient()
            // A product without a url leaves the page blank, but the visit is still reported
            // below.
            product.url?.let { loadUrl(it) }
        }

        // The PV is sent before the UV, in one coroutine that isn't tied to this activity, so
        // closing the page doesn't stop the reports.
        GlobalScope.launch {
            flowRequest { it.addPv(product.id, appId.toInt()) }.next {}
            // Context.getUserId() would shadow the top-level userId here.
            flowRequest { it.addUv(product.id, appId.toInt(), com.syvobex.deyou.userId) }.next {}
        }
    }
}
