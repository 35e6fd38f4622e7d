/*
 * Only phone is required; password, code, appId and newPassword default to null when left out.
 */
package com.syvobex.deyou.bean

data class LoginBean(
    val phone:String,
    val password:String?=null,
    val code:String?=null,
    val appId:String?=null,
    val newPassword:String?=null
)
