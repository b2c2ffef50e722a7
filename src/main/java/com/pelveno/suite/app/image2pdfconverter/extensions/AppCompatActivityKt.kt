/*
 * AppCompatActivity helpers that build a pager adapter from fragment factories, show a rate-app
 * dialog and decide whether it may appear, and check that runtime permissions are granted.
 */
package com.pelveno.suite.app.image2pdfconverter.extensions

import android.content.pm.PackageManager
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.pelveno.suite.app.image2pdfconverter.dialog.RateAppDialog
import com.pelveno.suite.app.image2pdfconverter.repository.RateAppRepository

fun AppCompatActivity.createFragmentStatePagerAdapter(vararg items: () -> Fragment): FragmentStatePagerAdapter {
    return object : FragmentStatePagerAdapter(supportFragmentManager) {
        override fun getItem(position: Int): Fragment {
            // The factory at this index runs each time the adapter asks, so every call builds a
            // fresh Fragment.
            return items[position]()
        }

        override fun getCount(): Int {
            return items.size
        }
    }
}

fun AppCompatActivity.showRateAppDialog() {
    RateAppDialog().show(supportFragmentManager, "")
}

/**
 * Checks run in order: any recorded user action blocks the dialog, then a stored "rated" flag
 * blocks it. Otherwise the "mustShowRateDialog" preference decides, and it defaults to false.
 */
fun AppCompatActivity.canShowRateAppDialog(): Boolean {
    if (RateAppRepository.userActed()) return false
    val preferences = PreferenceManager.getDefaultSharedPreferences(this)
    if (preferences.getBoolean("rated", false)) return false
    return preferences.getBoolean("mustShowRateDialog", false)
}

fun AppCompatActivity.hasPermissions(permissions: Array<String>): Boolean {
    // Stops at the first permission that isn't granted. An empty array returns true.
    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}
