/*
 * Reply body of both auth-key calls. authKey is nullable because the field can be missing, and
 * AuthKeyRepository treats null or empty as an error.
 */
package com.syleno.blesdk.api.model.response

import com.google.gson.annotations.SerializedName

data class AuthKeyResponse(
    @SerializedName("auth_key")
    val authKey: String?
)
