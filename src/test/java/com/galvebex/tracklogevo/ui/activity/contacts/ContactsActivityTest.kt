/*
 * Logs in, opens ContactsActivity, checks the two tab titles, then waits for each page's
 * RecyclerView to show the backend replacement's contacts. It swipes the first general row open
 * and taps its three actions, checking the Intent each one starts without launching anything.
 */
package com.galvebex.tracklogevo.ui.activity.contacts

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.fragment.contact_general.ContactsGeneralFragment
import com.galvebex.tracklogevo.ui.fragment.contact_personal.ContactPersonalFragment
import com.galvebex.tracklogevo.ui.fragment.flotas.touchRow
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsActivityTest : BackendTest() {

    @Test
    fun twoTabsListTheirContactsAndASwipedRowOpensWhatsappCallAndMail() {
        login()
        val activity = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Post Venta", "Contactos"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Matched on the exact class, because ContactPersonalFragment is a subclass of
        // ContactsGeneralFragment and an instance check would return the wrong page.
        fun rv(page: Class<*>) = activity.supportFragmentManager.fragments.firstOrNull { it.javaClass == page }
            ?.view?.findViewById<RecyclerView>(R.id.rvRecycler)
        // Null until the page's view exists, and only rows already laid out as children are read.
        fun names(page: Class<*>) = rv(page)?.let { r -> (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() } }
        // The first tab shows ContactPersonalFragment's list.
        assertTrue(waitFor { names(ContactPersonalFragment::class.java) == listOf("María Pérez") })

        tabs.getTabAt(1)!!.select()
        assertTrue(waitFor { names(ContactsGeneralFragment::class.java) == listOf("Central de Monitoreo 24h", "Soporte Técnico") })
        val rv = rv(ContactsGeneralFragment::class.java)!!
        val row = rv.getChildAt(0)
        // touchRow drives the swipe; the row counts as open once its container has moved left, to
        // a negative translationX.
        touchRow(rv, row, true)
        assertTrue("swiped open", waitFor { row.findViewById<View>(R.id.container).translationX < 0f })
        fun tap(id: Int): Intent { row.findViewById<View>(id).performClick(); return shadowOf(activity).nextStartedActivity }
        // WhatsApp drops the '+', while the dial intent keeps it, because only onWhatsappSelected
        // filters to digits.
        tap(R.id.rlWhatsapp).let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://wa.me/5116151515", it.dataString) }
        tap(R.id.rlPhone).let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+5116151515", it.dataString) }
        tap(R.id.rlMail).let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:monitoreo@tracklog.example", it.dataString) }
    }
}
