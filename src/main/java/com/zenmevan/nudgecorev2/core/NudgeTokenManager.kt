package com.zenmevan.nudgecorev2.core

import android.util.Base64
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object NudgeTokenManager {
    private val _tokenFlow = MutableStateFlow<String?>(null)
    private var onExpired: suspend () -> String? = { null }
    private var getApiKey: suspend () -> String = { "" }

    private val tokenRefreshMutex = Mutex()

    /**
     * @hide
     * Checks if the given JWT token is expired.
     */
    private fun isTokenExpired(token: String): Boolean {
        return try {
            val parts = token.split(".")
            if (parts.size != 3) {
                Logger.b("JWTParser", "Invalid JWT token format")
                return true
            }

            // Decode the payload part (second part of JWT)
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val jsonPayload = JSONObject(String(payload, Charsets.UTF_8))

            // Extract the 'exp' claim
            val exp = jsonPayload.optLong("exp", -1)

            if (exp == -1L) {
                Logger.b("JWTParser", "Expiration time (exp) not found in JWT")
                return true
            }

            // Current time in seconds
            val currentTime = System.currentTimeMillis() / 1000

            // Check if the current time is past the expiration time
            currentTime > exp

        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilder("Error checking token expiration"), "JWTParser")
            true
        }
    }
    /**
     * @hide
     * Refresh the token if it has expired.
     */
    private suspend fun refreshExpiredToken(): String? {
        Logger.a("RefToken", "Attempting to refresh token...")
        var retries = 2

        while (retries-- > 0) {
            val newToken = onExpired()
            if (newToken != null) {
                Logger.a("RefToken", "Token refreshed successfully")
                _tokenFlow.value = newToken
                return newToken
            }

            Logger.b("RefToken", "Token refresh failed. Retries left: $retries")
            delay(1000) // Wait before retrying
        }

        Logger.b("RefToken", "Token refresh failed after retries")
        return null
    }

    suspend fun getValidAPIKey(): String {
        return getApiKey()
    }
    /**
     * @hide
     * Ensures a valid token is retrieved for a new class. Ensures only one refresh call per expiration.
     */
    suspend fun getValidToken(name: String?): String? {
        tokenRefreshMutex.withLock {
            // Check current token state
            val currentToken = _tokenFlow.value
            if (currentToken != null && !isTokenExpired(currentToken)) {
                Logger.a("RefToken", "Reusing valid token for $name")
                return currentToken
            }

            // Refresh token if expired or null
            Logger.a("RefToken", "Refreshing token for $name...")
            val newToken = refreshExpiredToken()
            return if (newToken != null) {
                Logger.a("RefToken", "Token refreshed and saved")
                _tokenFlow.value = newToken
                newToken
            } else {
                _tokenFlow.value = null // Clear invalid token
                Logger.b("RefToken", "Token refresh failed for $name")
                null
            }
        }
    }

    /**
     * @hide
     * Register the token refresh callback to dynamically get a new token.
     */
    fun registerRefreshToken(onTokenExpired: suspend () -> String?) {
        Logger.a("RefToken", "Token register")
        this.onExpired = onTokenExpired
        NudgeSessionData.isRefreshTokenEnable = true
    }
}
