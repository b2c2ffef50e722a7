/*
 * Drives MainActivity under Robolectric to check its tab bar, its search field, its compress block
 * and its rate dialog. Every test except the refusal one starts the screen through main(), so
 * storage is granted first. The rate tests write the mustShowRateDialog flag with commit before
 * the start, so the value is on disk when the screen looks for it. The answer is then checked in
 * three places: the started intent, the rated preference and RateAppRepository.userActed. The
 * refusal test uses a plain Robolectric controller instead, so a storage request is still pending
 * when it runs.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelveno.suite.app.image2pdfconverter.dialog.RateAppDialog
import com.pelveno.suite.app.image2pdfconverter.repository.RateAppRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The main screen's tabs, search field and compress block; the rate dialog. */
class MainScreenTest : AppTest() {

    /**
     * Package name the compress block looks for; the same string builds the expected store link
     * and the launcher component installed later in the test.
     */
    private val compressor = "br.com.pequiapps.compressor_pdf"

    /**
     * Grants storage and then starts MainActivity, so the permission request does not get in the
     * way of the UI checks below.
     */
    private fun main(): MainActivity {
        grantStorage()
        return start(MainActivity::class.java)
    }

    @Test
    fun threeTabsAndTheSearchFieldOnlyBeyondTheFirst() {
        val main = main()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        val query = main.findViewById<EditText>(R.id.query)
        // Titles are read in tab order, so the check also fixes the position of each tab.
        assertEquals(listOf("Images", "Recent files", "PDF library"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.GONE, query.visibility)

        // Each tab change is followed by a one-second idle, so the pager and the field's
        // visibility have settled before they are read.
        tabs.getTabAt(1)!!.select()
        idleFor(1_000)
        assertEquals(1, main.findViewById<ViewPager>(R.id.container).currentItem)
        assertEquals(View.VISIBLE, query.visibility)
        tabs.getTabAt(2)!!.select()
        idleFor(1_000)
        assertEquals(View.VISIBLE, query.visibility)

        tabs.getTabAt(0)!!.select()
        idleFor(1_000)
        assertEquals(View.GONE, query.visibility)
    }

    @Test
    fun aRefusedStorageRequestIsNotMadeAgainOnResume() {
        // Built without grantStorage, so setup() leaves a storage request behind that the test can
        // refuse.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = shadowOf(screen.get()).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED for both permissions; assertSame after pause and
        // resume proves that no new request object was recorded.
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, -1))
        screen.pause().resume()
        assertSame(request, shadowOf(screen.get()).lastRequestedPermission)
    }

    @Test
    fun compressBlockOpensTheStoreUnlessTheCompressorIsInstalled() {
        val main = main()
        main.findViewById<View>(R.id.compressPdfActionBlock).performClick()
        val store = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=$compressor"), store.data)

        // Installing the package and giving it a MAIN/LAUNCHER activity lets the package resolve,
        // so the second click is expected to start that component instead of the store page.
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = compressor })
        val launcher = ComponentName(compressor, "$compressor.Main")
        packages.addActivityIfNotPresent(launcher)
        packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        main.findViewById<View>(R.id.compressPdfActionBlock).performClick()
        assertEquals(launcher, nextStarted()!!.component)
    }

    @Test
    fun rateDialogShowsWhenFlaggedAndNotAgainOnceAnswered() {
        // Without the flag, the first start shows no RateAppDialog.
        assertFalse(main().supportFragmentManager.fragments.any { it is RateAppDialog })

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mustShowRateDialog", true).commit()
        val main = main()
        assertTrue(main.supportFragmentManager.fragments.any { it is RateAppDialog })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle lets the click's work run before the started intent and the preferences are read;
        // the positive button leads to the app's own store page and sets rated to true.
        idle()
        val store = nextStarted()!!
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName}"), store.data)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("rated", false))
        assertTrue(RateAppRepository.userActed())

        // A fresh start after the answer shows no dialog, although the flag is still true.
        assertFalse(main().supportFragmentManager.fragments.any { it is RateAppDialog })
    }

    @Test
    fun anyAnswerToTheRateDialogIsRemembered() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mustShowRateDialog", true).commit()
        main()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // The neutral button starts nothing, yet userActed is true and the next start shows no
        // dialog, so any answer counts as acting.
        assertNull(nextStarted())
        assertTrue(RateAppRepository.userActed())
        assertFalse(main().supportFragmentManager.fragments.any { it is RateAppDialog })
    }
}
