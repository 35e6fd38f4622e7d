/*
 * Pairs an integer id with a non-null name string.
 */
package com.syvobex.deyou.bean

data class Test(
    val id:Int,
    val name:String
)
