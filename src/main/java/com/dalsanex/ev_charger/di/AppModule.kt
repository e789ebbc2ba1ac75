/*
 * Builds the app's Koin object graph: local storage and session holders, one shared Json setup,
 * Retrofit APIs on a few OkHttp clients, an event-stream client, repositories, and view models.
 * Token handling runs through one TokenManager, which feeds both the header interceptor and the
 * authenticator on the main client. Token refresh uses its own IdentityApi on a bare client, and
 * the authenticator receives it through a lambda, so the lookup happens only when that lambda
 * runs. Singles are created once per Koin container on first request, while view models are built
 * again on every injection.
 */
package com.dalsanex.ev_charger.di

import android.util.Log
import com.dalsanex.ev_charger.BuildConfig
import com.dalsanex.ev_charger.data.ChargingStore
import com.dalsanex.ev_charger.data.SessionManager
import com.dalsanex.ev_charger.data.TokenManager
import com.dalsanex.ev_charger.data.repository.AuthRepository
import com.dalsanex.ev_charger.data.repository.BillingRepository
import com.dalsanex.ev_charger.data.repository.ChargingRepository
import com.dalsanex.ev_charger.data.repository.ConfigRepository
import com.dalsanex.ev_charger.data.repository.ReservationsRepository
import com.dalsanex.ev_charger.data.repository.StationRepository
import com.dalsanex.ev_charger.data.repository.UserRepository
import com.dalsanex.ev_charger.network.AuthHeaderInterceptor
import com.dalsanex.ev_charger.network.BillingApi
import com.dalsanex.ev_charger.network.ChargingApi
import com.dalsanex.ev_charger.network.ConfigApi
import com.dalsanex.ev_charger.network.IdentityApi
import com.dalsanex.ev_charger.network.ReservationsApi
import com.dalsanex.ev_charger.network.SessionEventSource
import com.dalsanex.ev_charger.network.StationApi
import com.dalsanex.ev_charger.network.TokenAuthenticator
import com.dalsanex.ev_charger.network.UserApi
import com.dalsanex.ev_charger.push.DeviceRegistrar
import com.dalsanex.ev_charger.push.NotificationOpen
import com.dalsanex.ev_charger.ui.account.AccountDeletionViewModel
import com.dalsanex.ev_charger.ui.account.ProfileViewModel
import com.dalsanex.ev_charger.ui.auth.AuthViewModel
import com.dalsanex.ev_charger.ui.cards.CardsViewModel
import com.dalsanex.ev_charger.ui.cards.StartCardGateViewModel
import com.dalsanex.ev_charger.ui.history.HistoryViewModel
import com.dalsanex.ev_charger.ui.map.ChargingViewModel
import com.dalsanex.ev_charger.ui.map.MapViewModel
import com.dalsanex.ev_charger.ui.reservations.ReservationViewModel
import com.dalsanex.ev_charger.ui.update.UpdateGateViewModel
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/** The gateway address; the system property `ev.gateway.url` (ending in "/") overrides it. */
private val BASE_URL: String = System.getProperty("ev.gateway.url") ?: "https://ev-gateway.example/"

val appModule = module {
    single { TokenManager(androidContext()) }
    single { SessionManager() }
    single { ChargingStore(androidContext()) }
    single {
        Json {
            // Server fields absent from the models are skipped instead of failing decoding.
            ignoreUnknownKeys = true
            // Null properties are left out when encoding, and a missing field of nullable type
            // decodes as null.
            explicitNulls = false
        }
    }

    single<IdentityApi>(named("refresh")) {
        // This client has neither the auth interceptor nor the authenticator, so refresh calls go
        // out without an Authorization header, and a 401 on them is returned as-is instead of
        // starting another refresh.
        buildRetrofit(get(), OkHttpClient.Builder().addLoggingIfDebug().build())
            .create(IdentityApi::class.java)
    }
    // OkHttp invokes this on 401 responses from the main client below.
    single<Authenticator> {
        TokenAuthenticator(
            get<TokenManager>(),
            { get<IdentityApi>(named("refresh")) },
        )
    }
    single {
        // Interceptors run in the order added, so the logging interceptor sees the request after
        // AuthHeaderInterceptor has set its headers.
        OkHttpClient.Builder()
            .addInterceptor(AuthHeaderInterceptor(get<TokenManager>()))
            .authenticator(get<Authenticator>())
            .addLoggingIfDebug()
            .build()
    }

    // The unqualified IdentityApi, which uses the authenticated client; a plain get<IdentityApi>()
    // resolves here, and the "refresh" instance is returned only when its qualifier is requested.
    single { buildRetrofit(get(), get<OkHttpClient>()).create(IdentityApi::class.java) }
    single {
        // ConfigApi uses a bare client, so its calls carry no auth header and never trigger a
        // token refresh.
        buildRetrofit(get(), OkHttpClient.Builder().addLoggingIfDebug().build())
            .create(ConfigApi::class.java)
    }
    single { buildRetrofit(get(), get<OkHttpClient>()).create(StationApi::class.java) }
    single { buildRetrofit(get(), get<OkHttpClient>()).create(ChargingApi::class.java) }
    single { buildRetrofit(get(), get<OkHttpClient>()).create(UserApi::class.java) }
    single { buildRetrofit(get(), get<OkHttpClient>()).create(BillingApi::class.java) }
    single { buildRetrofit(get(), get<OkHttpClient>()).create(ReservationsApi::class.java) }
    // SSE: same client config but with no read timeout.
    single<OkHttpClient>(named("sse")) {
        // newBuilder shares the connection pool and dispatcher and keeps the auth interceptor and
        // authenticator, so the stream is authenticated like the other calls.
        get<OkHttpClient>().newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }
    single {
        // The event source takes BASE_URL directly because it is not built through Retrofit.
        SessionEventSource(
            get<OkHttpClient>(named("sse")),
            get<Json>(),
            BASE_URL,
        )
    }

    single { ConfigRepository(get()) }
    // Each get() resolves by the constructor's parameter type, so an IdentityApi parameter here
    // receives the authenticated instance.
    single { AuthRepository(get(), get(), get()) }
    single { StationRepository(get()) }
    single { ChargingRepository(get(), get()) }
    single { UserRepository(get()) }
    single { BillingRepository(get()) }
    single { ReservationsRepository(get()) }
    single { DeviceRegistrar(get(), get()) }
    single { NotificationOpen() }

    // ViewModels are factories: a new instance per injection.
    factory { com.dalsanex.ev_charger.ui.update.UpdateGateViewModel(get()) }
    factory { AuthViewModel(get()) }
    factory { MapViewModel(get()) }
    // Because each injection builds a fresh instance, two screens never share one of these view
    // models; anything they share comes from the singles above.
    factory { ChargingViewModel(get(), get(), get()) }
    factory { com.dalsanex.ev_charger.ui.account.ProfileViewModel(get()) }
    factory { com.dalsanex.ev_charger.ui.account.AccountDeletionViewModel(get()) }
    factory { com.dalsanex.ev_charger.ui.history.HistoryViewModel(get(), get()) }
    factory { com.dalsanex.ev_charger.ui.cards.CardsViewModel(get()) }
    factory { com.dalsanex.ev_charger.ui.cards.StartCardGateViewModel(get()) }
    factory { com.dalsanex.ev_charger.ui.reservations.ReservationViewModel(get()) }
}

/**
 * Every API shares the injected Json, so all responses decode with the same lenient settings.
 * Retrofit's baseUrl throws IllegalArgumentException when the URL does not end in "/", so a bad
 * override fails the first time any API is resolved.
 */
private fun buildRetrofit(json: Json, client: OkHttpClient): Retrofit =
    Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

/**
 * Adds a logging interceptor tagged `EVHttp` in debug builds; release builds
 * get the builder back unchanged.
 */
private fun OkHttpClient.Builder.addLoggingIfDebug(): OkHttpClient.Builder {
    // Release builds add no interceptor at all, and the unchanged builder keeps the call chain
    // working.
    if (!BuildConfig.DEBUG) return this
    // The Authorization header is redacted so tokens stay out of logcat.
    val interceptor = HttpLoggingInterceptor { msg -> Log.d("EVHttp", msg) }
    // BODY logs request and response lines, headers and full bodies.
    interceptor.level = HttpLoggingInterceptor.Level.BODY
    interceptor.redactHeader("Authorization")
    return addInterceptor(interceptor)
}
