package com.galvebex.tracklogevo

import android.os.Looper
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer
import java.time.Duration

/**
 * One backend replacement for the whole test JVM; the app's RestAdapterManager reads its address
 * from "tracklog.baseUrl" the first time it is used.
 */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer.start(0).also { System.setProperty("tracklog.baseUrl", it.baseUrl) }
    }
}

abstract class BackendTest {

    @Before
    fun resetBackend() {
        TestBackend.server.reset()
    }

    /** Runs the main looper, and lets the app's network threads work, until done() or the timeout. */
    fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
