/*
 * Holds one interstitial ad in a process-wide singleton: of() creates it and sets its unit id,
 * then load() requests it, and show() displays it once loaded() is true. Until of() has run,
 * load() and show() do nothing and loaded() returns false.
 */
package com.pelveno.suite.app.image2pdfconverter.repository

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

object SplashInterstitialRepository {

    private var intertitialAd: InterstitialAd? = null

    fun of(context: Context): SplashInterstitialRepository {
        intertitialAd = InterstitialAd(context)
        intertitialAd!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        return this
    }

    fun load(
        listener: AdListener = object : AdListener() {},
        testDevices: List<String> = AdRepository.getTestDevices()
    ) {
        intertitialAd?.let { intertitialAd ->
            intertitialAd.adListener = listener
            val builder: AdRequest.Builder = AdRequest.Builder()
            // Each test device id is added to the builder before the request is built.
            testDevices.forEach(builder::addTestDevice)
            intertitialAd.loadAd(builder.build())
        }
    }

    fun loaded(): Boolean {
        return intertitialAd?.isLoaded ?: false
    }

    fun show(
        listener: AdListener = object : AdListener() {}
    ) {
        intertitialAd?.let { intertitialAd ->
            if (intertitialAd.isLoaded) {
                // This replaces the listener given to load(), so callbacks after display go to
                // this one.
                intertitialAd.adListener = listener
                intertitialAd.show()
            }
        }
    }

}
