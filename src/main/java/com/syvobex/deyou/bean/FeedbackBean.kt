/*
 * Holds feedback text, phone and app name; id and answer may be null.
 */
package com.syvobex.deyou.bean

data class FeedbackBean(
    val feedback:String,
    val phone:String,
    val appName:String,
    val id:Int?,
    val answer:String?
)
