/*
 * Describes one product with name, optional URL, interest, money, stages, people count, image URL
 * and tag text; Serializable.
 */
package com.syvobex.deyou.bean

import java.io.Serializable

data class Product(
    val id:Int,
    val name:String,
    val url:String?,
    val interest:String,
    val money:Int,
    val stages:String,
    val peopleNum:Int,
    val productImgUrl:String,
    val tagTip:String
):Serializable
