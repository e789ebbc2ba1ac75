package com.dalsanex.ev_charger.push

import com.dalsanex.ev_charger.data.SessionManager
import com.dalsanex.ev_charger.network.UserApi
import com.dalsanex.ev_charger.network.dto.RegisterDeviceRequestDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.UUID

/** Registers this device's push token with the gateway whenever a user signs in. */
class DeviceRegistrar(
    private val userApi: UserApi,
    private val sessionManager: SessionManager,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Registers [token] for each signed-in user, now and on every later sign-in. */
    fun start(token: String) {
        scope.launch {
            sessionManager.currentUser.map { it?.id }.distinctUntilChanged().filterNotNull()
                .collect { register(token) }
        }
    }

    /**
     * One registration: up to three attempts under one Idempotency-Key, so a retry of a request
     * that did arrive is not counted twice. Returns true once the gateway accepted it.
     */
    suspend fun register(token: String): Boolean {
        val key = UUID.randomUUID().toString()
        repeat(3) { attempt ->
            try {
                val response = userApi.registerDevice(key, RegisterDeviceRequestDto(PLATFORM, token))
                if (response.isSuccessful) return true
                // A 4xx is final; only server errors are retried.
                if (response.code() < 500) return false
            } catch (_: IOException) {
            }
            delay(1000L shl attempt)
        }
        return false
    }

    private companion object {
        const val PLATFORM = "android"
    }
}
