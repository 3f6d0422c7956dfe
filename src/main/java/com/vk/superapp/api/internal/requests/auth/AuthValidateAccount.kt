/*
 * Builds an "auth.validateAccount" request with the login, a force-password flag and the
 * verification ways the client supports, and parses the "response" object into a
 * VkAuthValidateAccountResponse.
 */
package com.vk.superapp.api.internal.requests.auth

import com.vk.superapp.api.dto.auth.VkAuthValidateAccountResponse
import com.vk.superapp.api.internal.BaseAuthRequest
import org.json.JSONObject

class AuthValidateAccount(
    login: String,
    forcePassword: Boolean,
    isPasskeySupported: Boolean,
    trustedHash: String?,
    isExtendedSupportedWaysListEnabled: Boolean
) : BaseAuthRequest<VkAuthValidateAccountResponse>("auth.validateAccount") {
    init {
        addParam("login", login)
        addParam("force_password", forcePassword)
        // The extended flag picks the seven-way list over just push and email; passkey is appended
        // after either, so push, email and passkey are sent when only passkey support is on.
        val supportedWays = if (isExtendedSupportedWaysListEnabled) {
            mutableListOf("push", "email", "sms", "callreset", "password", "reserve_code", "codegen")
        } else {
            mutableListOf("push", "email")
        }
        if (isPasskeySupported) {
            supportedWays.add("passkey")
        }

        addParam("supported_ways", supportedWays)
        // A null, empty or whitespace-only hash is not sent.
        if (!trustedHash.isNullOrBlank()) {
            addParam("trusted_hash", trustedHash)
        }
    }

    override fun parse(responseJson: JSONObject) =
        VkAuthValidateAccountResponse.parse(responseJson.getJSONObject("response"))
}
