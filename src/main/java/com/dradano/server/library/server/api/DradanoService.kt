package com.dradano.server.library.server.api

import okhttp3.ResponseBody

import org.json.JSONArray

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The package server: its package list and the package files, by the path the list gives.
 */
interface DradanoService {

    @GET("packages.json")
    fun getPackages(): Call<JSONArray>

    @Streaming
    @GET
    fun download(@Url path: String): Call<ResponseBody>
}
