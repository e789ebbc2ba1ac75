package com.dalsanex.ev_charger.support

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.data.repository.AuthRepository
import com.dalsanex.ev_charger.data.repository.BillingRepository
import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

// Steps the tests share, all through the running app's own objects.

/** The app's string [id], formatted with [args]. */
fun str(id: Int, vararg args: Any): String =
    ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

/** The object of type [T] from the running app's Koin graph. */
inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

/**
 * Runs the main looper, its clock kept in step with real time (Robolectric's clock stands still
 * otherwise, and with it frames and delays), until [done] holds; fails after [timeoutMs].
 */
fun eventually(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    var last = System.currentTimeMillis()
    while (!done()) {
        val now = System.currentTimeMillis()
        check(now < end) { "not reached within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(10L, now - last)))
        last = now
        Thread.sleep(10)
    }
}

/**
 * Signs a new phone account (or [phone]) in through the app's AuthRepository with the code the
 * gateway issued, so a test leaves the shared test account alone. Returns the phone number.
 */
fun signInByPhone(gateway: GatewayStandIn, phone: String = "+99559" + Random.nextInt(1_000_000, 9_999_999)): String {
    val auth = koin<AuthRepository>()
    runBlocking {
        auth.requestCode(phone).getOrThrow()
        auth.verifyCode(phone, gateway.lastOtp(phone)!!).getOrThrow()
    }
    return phone
}

/** Opens [url] with a GET, as the user's browser tab would (the bank page of a card enrollment). */
fun visit(url: String) {
    val connection = URL(url).openConnection() as HttpURLConnection
    check(connection.responseCode == 200) { "GET $url: ${connection.responseCode}" }
    connection.disconnect()
}

/** Enrolls a card through the app's BillingRepository and approves it on the gateway's bank page. */
fun addCard() = runBlocking {
    val accepted = koin<BillingRepository>().startCardEnrollment(UUID.randomUUID().toString()).getOrThrow()
    visit(accepted.redirectUrl!!)
}
