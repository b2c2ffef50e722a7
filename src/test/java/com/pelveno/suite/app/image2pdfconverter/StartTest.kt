/*
 * Checks how the app starts. launch() resolves the package's launch intent, asserts that it names
 * SplashActivity and starts it, adding a crash extra when asked. The splash is then idled for
 * about eleven seconds, and it hands over to SetupActivity without storage access or to
 * MainActivity with it. One test moves the default time zone so that it is Saturday noon; there
 * the splash is expected to hand over after one second and start nothing more. SetupActivity is
 * also checked on its own, for its storage request and the answers to it.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.content.Intent
import android.widget.Button
import app.nativeloader.NativeLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The launcher, then setup or the main screen. */
class StartTest : AppTest() {

    /**
     * crash=true adds the "crash" extra, which the splash is expected to answer with the
     * crash_message toast.
     */
    private fun launch(crash: Boolean = false): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        if (crash) intent.putExtra("crash", true)
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        return start(SplashActivity::class.java, intent)
    }

    @Test
    fun splashShowsItsTextsThenOpensSetupWithoutStorageAccess() {
        val splash = launch()
        assertTrue(app is Image2PdfApplication)
        NativeLoader.load(app) // the app's native code runs (its library loaded at start)
        assertEquals(listOf("Image to PDF"), visibleTexts(splash.window.decorView))
        assertNull(ShadowToast.getLatestToast())
        // Nine seconds in, nothing has started; after two more seconds, eleven in all, setup has.
        idleFor(9_000)
        assertNull("the splash waits for the interstitial", nextStarted())
        idleFor(2_000)
        assertEquals(SetupActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashOpensMainWithStorageAccessAndToastsAfterACrash() {
        grantStorage()
        launch(crash = true)
        assertEquals(app.getString(R.string.crash_message), ShadowToast.getTextOfLatestToast())
        idleFor(11_000)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun onTheSeventhDayTheSplashLeavesOnceWhenItsAnimationEnds() {
        // A zone in which it is Saturday noon now, inside the seventh day.
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // This week's Saturday at 12 in UTC, with minutes and seconds kept; the gap to now is at
        // most six days, about 518 million ms, which fits the Int raw offset that SimpleTimeZone
        // takes.
        val noon = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY); set(Calendar.HOUR_OF_DAY, 12) }
        TimeZone.setDefault(SimpleTimeZone((noon.timeInMillis - now.timeInMillis).toInt(), "seventh day"))
        launch()
        idleFor(1_000)
        assertEquals(SetupActivity::class.java.name, nextStarted()!!.component!!.className)
        // After the handover at one second, eleven more seconds start nothing, so the splash
        // leaves only once.
        idleFor(11_000)
        assertNull(nextStarted())
    }

    @Test
    fun setupAsksForStorageAndOpensMainOnceGranted() {
        val setup = start(SetupActivity::class.java)
        setup.findViewById<Button>(R.id.continueButton).performClick()
        val request = shadowOf(setup).lastRequestedPermission
        assertEquals(setOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toSet())

        // -1 denies both permissions; setup neither starts anything nor finishes.
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, -1))
        assertNull(nextStarted())
        assertFalse(setup.isFinishing)

        grantStorage()
        // 0 is PERMISSION_GRANTED, and the shadow grants storage too before the result arrives;
        // setup then opens MainActivity and finishes.
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        val next: Intent = nextStarted()!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(setup.isFinishing)
    }
}
