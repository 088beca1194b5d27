package com.galvebex.tracklogevo.ui.activity.login

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.application.CustomApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : BackendTest() {

    @Test
    fun launcherIsLoginWithItsControls() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(context is CustomApplication)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(LoginActivity::class.java, Intent(launch)).setup().get()
        assertNotNull(activity.findViewById<AppCompatEditText>(R.id.etUsername))
        assertNotNull(activity.findViewById<AppCompatEditText>(R.id.etPassword))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlLogin).visibility)
    }
}
