/*
 * Carries an access token, an advertiser id and a source id, all as non-null strings.
 */
package com.syvobex.deyou.bean

data class DataBackBean(
    val accessToken:String,
    val advertiserId:String,
    val srcId:String
)
