package com.syvobex.deyou

import android.app.Application
import android.content.Context
import android.os.Build
import android.view.View
import android.webkit.WebSettings
import com.syvobex.deyou.bean.Product
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The application Context, set when the app starts.
 */
lateinit var context: Context

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before any activity starts, because every Pref reads SharedPreferences through this
        // context.
        context = this
    }
}

/**
 * A value kept in SharedPreferences under its property's name, so it outlives a restart.
 */
private class Pref<T>(private val default: T) : ReadWriteProperty<Any?, T> {
    /**
     * Looked up on each access rather than held, so a Pref touched before App.onCreate fails on
     * the unset lateinit context.
     */
    private val prefs get() = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * The stored type follows the default's type: Boolean and Int have their own getters, and
     * anything else is read as a String, so a default of another type fails the cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is Boolean -> prefs.getBoolean(property.name, default)
        is Int -> prefs.getInt(property.name, default)
        else -> prefs.getString(property.name, default as String)
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is Boolean -> editor.putBoolean(property.name, value)
            is Int -> editor.putInt(property.name, value)
            else -> editor.putString(property.name, value as String)
        }
        // apply() writes to disk in the background, but a read right after it already sees the new
        // value.
        editor.apply()
    }
}

// Set on the first launch or at login, read on later launches.
var first by Pref(true)
var hasToken by Pref(false)
var userId by Pref(0)
var phoneStr by Pref("")
var phoneReal by Pref("")
var imei by Pref("")
var oaid by Pref("")
var activation by Pref(false)
var srcId by Pref("")
var advertiserId by Pref("")
var accessToken by Pref("")

// Fetched on every start.
var appName = ""
var ysUrl = ""
var regUrl = ""
var process = 0
var myVersionCode = 0
var dataList = ArrayList<Product>()

/** The registration agreement and the privacy policy pages that GuidActivity fetched. */
val ZC_URL get() = regUrl
val YS_URL get() = ysUrl

/**
 * Android 10 is API level 29 (Q).
 */
val isAndroid10 get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

fun getUserAgent(context: Context): String = WebSettings.getDefaultUserAgent(context)

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}
