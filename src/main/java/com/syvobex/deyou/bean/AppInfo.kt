/*
 * Holds one app's id, name, two URL strings and two integer fields.
 */
package com.syvobex.deyou.bean

data class AppInfo(
    val appId:Int,
    val name:String,
    val regUrl:String,
    val yinsiUrl:String,
    val process:Int,
    val canDownload:Int,
)
