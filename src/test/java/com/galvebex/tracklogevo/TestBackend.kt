package com.galvebex.tracklogevo

import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.galvebex.tracklogevo.data_manager.CustomTokenManager
import com.galvebex.tracklogevo.ui.activity.login.LoginActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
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

    /** Logs in through LoginActivity, as a user does, and returns once the token is stored. */
    fun login(user: String = "demo", password: String = "demo123") {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<AppCompatEditText>(R.id.etUsername).setText(user)
        login.findViewById<AppCompatEditText>(R.id.etPassword).setText(password)
        login.findViewById<View>(R.id.rlLogin).performClick()
        assertTrue("login", waitFor { CustomTokenManager.getToken() != null })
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
