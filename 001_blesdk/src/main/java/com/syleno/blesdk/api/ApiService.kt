/*
 * Declares the two Retrofit POST calls that fetch or renew a terminal's auth key. Both send the
 * vendor id and API key as headers with a request body, and return an unexecuted Call whose body
 * is read as AuthKeyResponse. AuthKeyRepository enqueues these calls.
 */
package com.syleno.blesdk.api

import com.syleno.blesdk.api.model.request.GetAuthKeyRequest
import com.syleno.blesdk.api.model.request.UpdateAuthKeyRequest
import com.syleno.blesdk.api.model.response.AuthKeyResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {
    /**
     * The path has no leading slash, so Retrofit resolves it relative to the base URL's own path.
     */
    @POST("getAuthKey")
    fun getAuthKey(
        @Header("Vendor-Id") vendorId: String,
        @Header("Api-Key") apiKey: String,
        @Body request: GetAuthKeyRequest
    ): Call<AuthKeyResponse>

    @POST("updateAuthKey")
    fun updateAuthKey(
        @Header("Vendor-Id") vendorId: String,
        @Header("Api-Key") apiKey: String,
        @Body request: UpdateAuthKeyRequest
    ): Call<AuthKeyResponse>
}
