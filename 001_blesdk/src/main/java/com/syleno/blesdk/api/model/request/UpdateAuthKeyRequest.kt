/*
 * Holds the same two values as GetAuthKeyRequest, but Gson writes terminalId under the key
 * registration.
 */
package com.syleno.blesdk.api.model.request

import com.google.gson.annotations.SerializedName

data class UpdateAuthKeyRequest(
    @SerializedName("registration")
    val terminalId: String,
    @SerializedName("country_code")
    val countryCode: String
)
