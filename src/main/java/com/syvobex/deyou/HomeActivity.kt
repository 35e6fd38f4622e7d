/*
 * Holds the three tab fragments in one container and swaps them on tab clicks, with Home shown
 * when the activity is first created.
 */
package com.syvobex.deyou

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.gyf.immersionbar.ImmersionBar
import com.syvobex.deyou.frag.HomeFragment
import com.syvobex.deyou.frag.MeFragment
import com.syvobex.deyou.frag.ProductFragment

/**
 * The home screen after login: the Home, Products and Me tabs, Home first.
 */
class HomeActivity : AppCompatActivity(R.layout.act_home) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).init()

        findViewById<TextView>(R.id.homeTab).setOnClickListener { show(HomeFragment()) }
        findViewById<TextView>(R.id.productTab).setOnClickListener { show(ProductFragment()) }
        findViewById<TextView>(R.id.meTab).setOnClickListener { show(MeFragment()) }
        // Only on a fresh start: after recreation the fragment manager restores whichever tab was
        // showing, and showing Home here would replace it.
        if (savedInstanceState == null) {
            show(HomeFragment())
        }
    }

    private fun show(fragment: Fragment) {
        // Each click builds a new fragment, and replace swaps out the current one without a back
        // stack; the commit runs later on the main looper, not at once.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }
}
