/*
 * Retrofit converter factory that reads the whole response body as a string into a JSONArray or
 * JSONObject, closing the body through use. For any other type it returns null, so Retrofit asks
 * the next factory.
 */
package com.dradano.server.library.server.api

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import java.lang.reflect.Type

import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Reads response bodies as org.json objects and arrays.
 */
class ConverterFactoryJSON : Converter.Factory() {

    override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
    ): Converter<ResponseBody, *>? = when (type) {
        JSONArray::class.java -> Converter<ResponseBody, JSONArray> { body -> body.use { JSONArray(it.string()) } }
        JSONObject::class.java -> Converter<ResponseBody, JSONObject> { body -> body.use { JSONObject(it.string()) } }
        else -> null
    }
}
