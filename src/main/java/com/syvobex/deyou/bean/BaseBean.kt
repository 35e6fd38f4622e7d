/*
 * Pairs a payload of type T with an integer code and two message strings, and is Serializable.
 */
package com.syvobex.deyou.bean

import java.io.Serializable

data class BaseBean<T>(
    val code:Int,
    val msg:String,
    val value:T,
    val message:String?
):Serializable {
    /**
     * Quotes msg but not message, so a null message prints as null.
     */
    override fun toString(): String {
        return "BaseBean(code=$code, msg='$msg', value=$value, message=$message)"
    }
}
