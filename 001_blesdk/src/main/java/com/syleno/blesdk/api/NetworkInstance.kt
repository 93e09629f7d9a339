/*
 * Builds one cached Retrofit client for ApiService, using Gson conversion and an OkHttp client
 * that carries a profiler interceptor. getInstance creates it lazily under sLock. setBaseUrl drops
 * the cached instance, so the next getApiService call rebuilds it against the new URL.
 */
package com.syleno.blesdk.api

import com.localebro.okhttpprofiler.OkHttpProfilerInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkInstance {
    private const val DEFAULT_BASE_URL =
        "https://apps.fleet-backend.example/fleetmobilev2_dev/src/jsonrpc/index.php/"
    private var instance: Retrofit? = null
    private var BASE_URL = DEFAULT_BASE_URL
    private val sLock = Any()

    fun setBaseUrl(customerUrl: String?) {
        instance = null
        // A null customer URL falls back to the default one.
        BASE_URL = if (customerUrl == null) {
            DEFAULT_BASE_URL
        } else {
            customerUrl
        }
    }

    fun getApiService(): ApiService {
        return getInstance().create(ApiService::class.java)
    }

    private fun getInstance(): Retrofit {
        synchronized(sLock) {
            if (instance == null) {
                // Retrofit rejects a base URL whose path does not end in '/', so a custom URL must
                // keep its trailing slash.
                instance = Retrofit.Builder().baseUrl(BASE_URL).client(provideOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return instance!!
        }
    }

    fun provideOkHttpClient(): OkHttpClient {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.addInterceptor(OkHttpProfilerInterceptor())
        return clientBuilder.build()
    }
}
