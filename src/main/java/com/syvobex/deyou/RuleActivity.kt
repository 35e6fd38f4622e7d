/*
 * Loads a single address, handed in by intent, into the layout's web view.
 */
package com.syvobex.deyou

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar

/**
 * Shows the agreement page handed on as "type_url".
 */
class RuleActivity : AppCompatActivity(R.layout.act_rule) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).init()

        findViewById<WebView>(R.id.webView).run {
            webViewClient = WebViewClient()
            // With no extra, an empty address is loaded; a plain WebViewClient keeps followed
            // links inside the view.
            loadUrl(intent.getStringExtra("type_url") ?: "")
        }
    }
}
