/*
 * Shows the splash layout and animates the logo and then its text, while it polls once per second
 * for the splash interstitial that the repository was asked to load. It then opens the main screen
 * if storage permissions are granted, or the setup screen if not. Both the polling and, on the
 * seventh day of the week, the end of the text animation can call openNextActivity. The
 * isFinishing check stops a poll that finds the splash already leaving.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.florent37.viewanimator.AnimationListener.Start
import com.github.florent37.viewanimator.AnimationListener.Stop
import com.github.florent37.viewanimator.ViewAnimator.animate
import com.google.android.gms.ads.AdListener
import com.pelveno.suite.app.image2pdfconverter.extensions.hasPermissions
import com.pelveno.suite.app.image2pdfconverter.repository.DayRepository
import com.pelveno.suite.app.image2pdfconverter.repository.SplashInterstitialRepository
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupLayout()
        runAnimations()
        // Only when the "crash" extra is true does a short toast show the crash message. A missing
        // extra defaults to false.
        if (intent.getBooleanExtra("crash", false)) {
            Toast.makeText(
                this,
                getString(R.string.crash_message),
                Toast.LENGTH_SHORT
            ).show()
        }

        //LOAD SPLASH INTERSTITIAL
        SplashInterstitialRepository.of(applicationContext).load()
        // Polling starts at count 0 right after load() is requested, so the first check happens
        // one LOAD_CHECK_DELAY later.
        loadAd(0)
    }

    // Each call schedules one check and recurses with the count plus one. With a limit of 10 and a
    // delay of 1000 ms, ten failed checks take about ten seconds before the next screen opens
    // without an ad.
    private fun loadAd(numberOfSeconds: Int) {
        if (numberOfSeconds >= MAX_AMOUNT_TO_DETECT_INTERSTITIAL_LOAD_FAILURE) openNextActivity()
        else {
            Handler().postDelayed({
                // The splash may have left already, at the end of its animation or on back.
                if (isFinishing) return@postDelayed
                if (SplashInterstitialRepository.loaded()) {
                    // The next screen is started and the splash finished before show() is called.
                    openNextActivity()
                    SplashInterstitialRepository.show(object : AdListener() {
                        override fun onAdClosed() {}
                    })
                } else {
                    loadAd(numberOfSeconds + 1)
                }
            }, LOAD_CHECK_DELAY)
        }
    }

    private fun setupLayout() {
        setContentView(R.layout.activity_splash)
    }

    private fun runAnimations() {
        //Make it invisible
        image.visibility = View.INVISIBLE
        logoText.visibility = View.INVISIBLE

        bounceInLogo()
    }

    private fun bounceInLogo() {
        animate(image)
            .bounceIn()
            .duration(ANIMATION_DURATION)
            .onStart(Start {
                image.visibility = View.VISIBLE
            })
            .onStop(Stop {
                fadeInLogoText()
            })
            .start()
    }

    private fun fadeInLogoText() {
        animate(logoText)
            .fadeIn()
            .duration(ANIMATION_DURATION)
            .onStart(Start {
                logoText.visibility = View.VISIBLE
            })
            .onStop(Stop {
                // When DayRepository.isSeventhDayOfWeek() is false, the animation does not
                // navigate, and leaving depends on the interstitial polling.
                if (DayRepository.isSeventhDayOfWeek()) {
                    openNextActivity()
                }
            })
            .start()
    }

    private fun fadeOutLogoAndText() {
        animate(image, logoText)
            .fadeOut()
            .startDelay(ANIMATION_DURATION + 100)
            .duration(ANIMATION_DURATION)
            .onStop(Stop { })
            .start()
    }

    private fun openNextActivity() {
        // Both read and write external storage must be granted to go to the main screen.
        if (appHasAllNecessaryPermissions())
            openMainActivity()
        else
            openSetupActivity()
    }

    private fun openSetupActivity() {
        val intent = Intent(this, SetupActivity::class.java)
        startActivity(intent)
        // finish removes the splash from the back stack, so back does not return to it.
        finish()
    }

    private fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun appHasAllNecessaryPermissions(): Boolean {
        return hasPermissions(
            permissions = arrayOf(
                READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE
            )
        )
    }

    companion object {
        private val MAX_AMOUNT_TO_DETECT_INTERSTITIAL_LOAD_FAILURE = 10
        private val LOAD_CHECK_DELAY = 1000L
        private val ANIMATION_DURATION = 400L
    }


}
