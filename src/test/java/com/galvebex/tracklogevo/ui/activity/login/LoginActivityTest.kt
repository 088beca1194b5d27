/*
 * Runs the login screen under Robolectric against the test backend and checks three things. The
 * app's launcher intent must resolve to LoginActivity, with its username, password and login
 * controls. A successful login must store a non-empty token and start MainActivity. A wrong
 * password must leave no token, no started activity and an unfinished screen once the view model
 * has answered and the loading dialog is gone.
 */
package com.galvebex.tracklogevo.ui.activity.login

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.application.CustomApplication
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galvebex.tracklogevo.data_manager.CustomTokenManager
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : BackendTest() {

    @Test
    fun launcherIsLoginWithItsControls() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(context is CustomApplication)
        // The package manager resolves the launcher from the manifest; the !! fails the test
        // outright if the app declares none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        // The activity is built from a copy of the launch intent, so it starts the way the
        // launcher would start it.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, Intent(launch)).setup().get()
        assertNotNull(activity.findViewById<AppCompatEditText>(R.id.etUsername))
        assertNotNull(activity.findViewById<AppCompatEditText>(R.id.etPassword))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlLogin).visibility)
    }

    @Test
    fun loginStoresTheTokenAndOpensTheMainScreen() {
        login()
        assertTrue(CustomTokenManager.getToken()!!.result.isNotEmpty())
        // The started activity is read from the application's shadow, because this test holds no
        // LoginActivity of its own.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun wrongPasswordStaysOnLoginWithTheLoadingDialogGone() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        var answered = false
        // observeForever records any emission, success or failure, so the wait below can tell that
        // an answer really arrived; without it, a dialog that never opened would also pass the
        // "gone" check.
        ViewModelProviders.of(activity).get(LoginViewModel::class.java).loginLiveData.observeForever(Observer { answered = true })
        activity.findViewById<AppCompatEditText>(R.id.etUsername).setText("demo")
        activity.findViewById<AppCompatEditText>(R.id.etPassword).setText("mala")
        // The loading dialog is one shared instance that outlives a test: start from it closed.
        LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
        // Idling the main looper lets the dismissal run before the click, so the dialog found next
        // belongs to this login attempt.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.rlLogin).performClick()
        // Runs the dialog's pending add at once, so findFragmentByTag can see it on the next line.
        activity.supportFragmentManager.executePendingTransactions()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("dialog_loading"))
        // Both conditions must hold together: the answer came and then the dialog was removed.
        assertTrue(waitFor { answered && activity.supportFragmentManager.findFragmentByTag("dialog_loading") == null })
        assertNull(CustomTokenManager.getToken())
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
