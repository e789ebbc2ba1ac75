package com.dalsanex.ev_charger.support

import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn
import com.dalsanex.ev_charger.stubs.keystore.StandInKeyStore
import org.junit.After
import org.junit.BeforeClass
import org.koin.core.context.stopKoin

/** One gateway stand-in for the whole test JVM, on a free port of this machine. */
object TestGateway {
    /** The running stand-in; the app's `ev.gateway.url` points at it before the app first starts. */
    val gateway: GatewayStandIn by lazy {
        GatewayStandIn().start().also { System.setProperty("ev.gateway.url", it.baseUrl) }
    }
}

/**
 * Base of the tests that run the app under Robolectric: the keystore stand-in and the gateway are
 * in place before Robolectric creates the manifest's EvApplication, and Koin, which the app starts
 * in onCreate, is stopped after each test so the next one can start it again.
 */
abstract class AppTest {
    /** The gateway stand-in the app talks to. */
    val gateway: GatewayStandIn get() = TestGateway.gateway

    @After
    fun stopApp() {
        stopKoin()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun setUpHost() {
            StandInKeyStore.install()
            TestGateway.gateway
        }
    }
}
