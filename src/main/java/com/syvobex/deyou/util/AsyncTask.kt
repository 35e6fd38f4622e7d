/*
 * Builds the shared Retrofit client and the ApiInterface proxy, plus two helpers: flowRequest
 * wraps one API call in a Flow that runs on the IO dispatcher, and next collects such a Flow while
 * dropping any error. The app context must already be set before this file's top-level values are
 * first read, because they load strings from resources.
 */
package com.syvobex.deyou.util

import com.syvobex.deyou.R
import com.syvobex.deyou.context

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Read once when this file's top-level values are initialized, then sent as the app_id header on
 * every request.
 */
val appId: String = context.getString(R.string.app_id)
val channel: String = context.getString(R.string.app_channel)
val retrofit: Retrofit by lazy {
    Retrofit.Builder()
        .baseUrl(context.getString(R.string.base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .client(okHttpClient)
        .build()
}
/**
 * The getter builds a new client on each read; only the lazy retrofit reads it, so in practice it
 * is built once.
 */
private val okHttpClient:OkHttpClient
    get(){
        val builder = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                builder.addHeader("app_id", appId)
                chain.proceed(builder.build())
            }
        return builder.build()
    }

/**
 * A null result is turned into an IllegalArgumentException, so the Flow either emits exactly one
 * value or fails.
 */
suspend inline fun <T : Any> flowRequest(crossinline request: suspend (ApiInterface) -> T?): Flow<T> = flow {
    request(api)?.let {
        emit(it)
    }
        ?: throw IllegalArgumentException("Illegal data, get response data is empty")

}.flowOn(Dispatchers.IO)
    .onCompletion {
        // Prints the error if the Flow ended with one, but does not handle it, so it still reaches
        // the collector.
        it?.apply {
            printStackTrace()
        }
    }

/**
 * The empty catch drops any upstream exception, so on failure bloc is never called and the caller
 * gets no error.
 */
suspend inline fun <T> Flow<T>.next(crossinline bloc: suspend (T) -> Unit){
    catch {

    }.collect { t ->
        bloc(t)
    }
}
/**
 * Created on first use, which also triggers building retrofit and its client.
 */
val api by lazy {
    retrofit.create(ApiInterface::class.java)
}
