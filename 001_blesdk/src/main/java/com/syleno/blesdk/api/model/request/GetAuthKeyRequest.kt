/*
 * Holds a terminal ID and a country code, which Gson writes under the keys terminal_id and
 * country_code.
 */
package com.syleno.blesdk.api.model.request

import com.google.gson.annotations.SerializedName

data class GetAuthKeyRequest(
    @SerializedName("terminal_id")
    val terminalId: String,
    @SerializedName("country_code")
    val countryCode: String
)
