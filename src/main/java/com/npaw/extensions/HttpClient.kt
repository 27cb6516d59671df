/*
 * OkHttp builder extensions that set a 15-second connect timeout and a 2-second read timeout, each
 * returning the builder so calls chain.
 */
package com.npaw.extensions

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

fun OkHttpClient.Builder.defaultConnectTimeout(): OkHttpClient.Builder = connectTimeout(15L, TimeUnit.SECONDS)

fun OkHttpClient.Builder.defaultReadTimeout(): OkHttpClient.Builder = readTimeout(2L, TimeUnit.SECONDS)
