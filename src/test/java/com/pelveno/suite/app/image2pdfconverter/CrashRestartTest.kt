package com.pelveno.suite.app.image2pdfconverter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.Permission

/** An uncaught exception restarts the launcher with the "crash" extra. */
class CrashRestartTest : AppTest() {

    @Test
    fun uncaughtExceptionRestartsTheLauncherWithTheCrashExtra() {
        val activity = start(SetupActivity::class.java)
        // GlobalExceptionHandler ends with System.exit(2): refuse it, so that the test JVM lives on.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        } finally {
            System.setSecurityManager(null)
        }
        val restart = nextStarted()!!
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra("crash", false))
        assertTrue(activity.isFinishing)
    }
}
