/*
 * Builds the Retrofit client for DradanoService, reading its base URL from a system property with
 * a built-in default and decoding responses through ConverterFactoryJSON. Each get call assembles
 * a new OkHttpClient and a new service instance.
 */
package com.dradano.server.library.server.api

import android.os.Build

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

import retrofit2.Retrofit

@Singleton
class DradanoServiceFactory @Inject constructor(): Provider<DradanoService> {
    companion object {
        /**
         * The system property that points the app at another package server.
         */
        const val BASE_URL_PROPERTY = "com.dradano.server.packages"
    }

    override fun get(): DradanoService {
        // Setting the BASE_URL_PROPERTY system property before get is called sends all requests to
        // another server.
        val builder = Retrofit.Builder().baseUrl(System.getProperty(BASE_URL_PROPERTY, "https://cdn.example"))
        val client = OkHttpClient.Builder()
        // On Lollipop and older, connections use OkHttp's modern TLS suites plus two ECDSA CBC
        // suites, and cleartext connections are also allowed; newer versions keep OkHttp's default
        // connection specs.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            val cipherSuites = mutableListOf<CipherSuite>()
            // The modern spec's suite list can be null, in which case only the two added suites
            // remain.
            ConnectionSpec.MODERN_TLS.cipherSuites?.let {
                cipherSuites.addAll(it)
            }
            cipherSuites.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA)
            cipherSuites.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA)
            val specs = arrayOf(
                    ConnectionSpec
                            .Builder(ConnectionSpec.MODERN_TLS)
                            .cipherSuites(*cipherSuites.toTypedArray())
                            .build(),
                    ConnectionSpec.CLEARTEXT
            )
            client.connectionSpecs(specs.asList())
        }
        return builder
                .client(client.build())
                .addConverterFactory(ConverterFactoryJSON())
                .build()
                .create(DradanoService::class.java)
    }
}
