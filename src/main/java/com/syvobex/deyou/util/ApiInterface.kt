/*
 * Declares the app's backend HTTP endpoints as a Retrofit interface of suspend functions, each
 * returning its payload wrapped in a BaseBean. Callers reach these methods through the lazily
 * created api proxy in AsyncTask.kt, usually inside flowRequest, so every call runs on the IO
 * dispatcher.
 */
package com.syvobex.deyou.util

import com.syvobex.deyou.bean.AppInfo
import com.syvobex.deyou.bean.BaseBean
import com.syvobex.deyou.bean.DataBackBean
import com.syvobex.deyou.bean.FeedbackBean
import com.syvobex.deyou.bean.LoginBean
import com.syvobex.deyou.bean.Product
import com.syvobex.deyou.bean.UpVivoBean

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiInterface {

    /**
     * 获取广告列表
     */
    @GET("/api/home")
    suspend fun getProduct(@Query("appId") appId: Int, @Query("appVersion") versionCode: Int): BaseBean<List<Product>>

    /**
     * Although this is a POST, phone and appName travel as query parameters, not in a body.
     */
    @POST("/api/login/captcha")
    suspend fun captcha(@Query("phone") phone: String, @Query("appName") appName: String): BaseBean<String>

    /**
     * Login by password, login by code and password change all post the same LoginBean shape;
     * which fields the server reads is decided per path.
     */
    @POST("/api/login/pass")
    suspend fun loginPass(@Body login: LoginBean): BaseBean<String>

    @POST("/api/login/code")
    suspend fun loginCode(@Body login: LoginBean): BaseBean<String>

    @POST("/api/login/modify")
    suspend fun modifyPass(@Body login: LoginBean): BaseBean<String>

    @POST("/api/feedback/add")
    suspend fun feedback(@Body feedback: FeedbackBean): BaseBean<String>

    @GET("/api/feedback/byPhone")
    suspend fun getFeedbackByPhone(@Query("phone") phone: String): BaseBean<List<FeedbackBean>>

    @GET("/api/home/addPv")
    suspend fun addPv(@Query("pid") pid: Int, @Query("appId") appId: Int): BaseBean<String>

    @GET("/api/home/addUv")
    suspend fun addUv(@Query("pid") pid: Int, @Query("appId") appId: Int, @Query("userId") userId: Int): BaseBean<String>

    @GET("/api/vivo")
    suspend fun getVIVODataBack(@Query("appid") appId: Int): BaseBean<DataBackBean>

    /**
     * No path is given here, so the caller passes a complete URL that replaces the base URL for
     * this request.
     */
    @POST
    suspend fun uploadVIVO(@Url url: String,@Body upBean: UpVivoBean): BaseBean<String>

    /**
     * Without a leading slash, Retrofit resolves this path relative to the base URL's own path
     * instead of the host root.
     */
    @GET("api/activation/add")
    suspend fun firstOpn(@Query("imei")imei:String,@Query("appId")appId:Int): BaseBean<String>

    @GET("/api/app/info")
    suspend fun getAppInfo(@Query("appId") appId: Int): BaseBean<AppInfo>

    /**
     * All four values are sent as query strings on a GET.
     */
    @GET("/api/login/xm_active")
    suspend fun xmActive(@Query("imei")imei:String,
                         @Query("oaid")oaid:String,
                         @Query("type")type:String,
                         @Query("ua")ua:String): BaseBean<String>
}
