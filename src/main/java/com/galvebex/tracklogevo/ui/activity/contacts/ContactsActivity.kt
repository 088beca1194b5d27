/*
 * Shows a toolbar with an up arrow above a ViewPager whose pages and titles come from
 * ContactsViewPagerAdapter; setupWithViewPager builds one tab per page from the adapter's page
 * titles and keeps tab and page selection in step. The up arrow finishes the activity, returning
 * to whichever screen started it.
 */
package com.galvebex.tracklogevo.ui.activity.contacts

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.activity.contacts.adapter.ContactsViewPagerAdapter
import com.google.android.material.tabs.TabLayout

/**
 * The post-sale and general contacts, one tab each.
 */
class ContactsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.title = "Contactos"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // The adapter gets the activity's fragment manager, so the page fragments are owned by
        // this activity and can be found through supportFragmentManager.
        viewPager.adapter = ContactsViewPagerAdapter(supportFragmentManager)
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
