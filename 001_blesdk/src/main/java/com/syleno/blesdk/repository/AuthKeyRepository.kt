/*
 * Fetches or renews a terminal's auth key over HTTP and hands the result to one of two lambdas.
 * get and update differ only in endpoint and request type. Both enqueue asynchronously and share
 * AuthKeyCallback, which calls exactly one lambda per request.
 */
package com.syleno.blesdk.repository

import com.syleno.blesdk.api.NetworkInstance
import com.syleno.blesdk.api.model.request.GetAuthKeyRequest
import com.syleno.blesdk.api.model.request.UpdateAuthKeyRequest
import com.syleno.blesdk.api.model.response.AuthKeyResponse
import com.syleno.blesdk.ctg.enumerations.ErrorHandler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object AuthKeyRepository {
    fun get(
        terminalId: String,
        vendorId: String,
        apiKey: String,
        countryCode: String,
        onSuccess: (String) -> Unit,
        onError: (ErrorHandler) -> Unit
    ) {
        // The ApiService is fetched for each request, so a base URL set through
        // NetworkInstance.setBaseUrl applies from the next call on. AuthKeyTest relies on this.
        NetworkInstance.getApiService()
            .getAuthKey(vendorId, apiKey, GetAuthKeyRequest(terminalId, countryCode))
            .enqueue(AuthKeyCallback(onSuccess, onError))
    }

    fun update(
        terminalId: String,
        vendorId: String,
        apiKey: String,
        countryCode: String,
        onSuccess: (String) -> Unit,
        onError: (ErrorHandler) -> Unit
    ) {
        NetworkInstance.getApiService()
            .updateAuthKey(vendorId, apiKey, UpdateAuthKeyRequest(terminalId, countryCode))
            .enqueue(AuthKeyCallback(onSuccess, onError))
    }

    private class AuthKeyCallback(
        private val onSuccess: (String) -> Unit,
        private val onError: (ErrorHandler) -> Unit
    ) : Callback<AuthKeyResponse> {
        override fun onResponse(call: Call<AuthKeyResponse>, response: Response<AuthKeyResponse>) {
            // Retrofit gives a null body for a non-2xx reply, so authKey is null there. The when
            // checks isSuccessful first so such replies report the server's error text rather than
            // a missing key.
            val authKey = response.body()?.authKey
            when {
                // For example, a 401 with the text "Invalid vendor id or API key" becomes
                // ServerError(401, that text).
                !response.isSuccessful -> onError(serverError(response, response.errorBody()?.string()))
                // A 2xx reply with a null or empty key is also reported as a ServerError, carrying
                // the real HTTP code.
                authKey.isNullOrEmpty() -> onError(serverError(response, "No auth key in the response"))
                else -> onSuccess(authKey)
            }
        }

        override fun onFailure(call: Call<AuthKeyResponse>, t: Throwable) {
            // Any transport or parse failure becomes NoConnection. The Throwable itself is
            // dropped.
            onError(ErrorHandler.BleKeyError.NoConnection)
        }

        private fun serverError(response: Response<*>, message: String?) =
            ErrorHandler.BleKeyError.ServerError(response.code(), message ?: response.message())
    }
}
