/*
 * Groups a source type, package name and source id with a list of VivoData entries.
 */
package com.syvobex.deyou.bean

data class UpVivoBean(
    val srcType:String,
    val pkgName:String,
    val srcId:String,
    val dataList:List<VivoData>
)
