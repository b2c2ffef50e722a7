/*
 * Wraps one Google Mobile Ads interstitial. of() creates the ad for a context and sets its unit id
 * from a string resource. load() attaches a listener and requests an ad, and loaded() reports
 * whether one is ready. show() displays the ad only once it has loaded. Until of() runs, the ad is
 * null: load() and show() do nothing and loaded() gives false. Each call to of() replaces the
 * previous ad.
 */
package com.pelveno.suite.app.image2pdfconverter.repository

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * An interstitial whose unit id is the string resource [unitId]; the shape of
 * ViewPdfInterstitialRepository, shared by the home and conversion interstitials.
 */
open class InterstitialRepository(private val unitId: Int) {

    private var intertitialAd: InterstitialAd? = null

    fun of(context: Context): InterstitialRepository {
        intertitialAd = InterstitialAd(context)
        intertitialAd!!.adUnitId = context.getString(unitId)
        return this
    }

    fun load(
        listener: AdListener = object : AdListener() {},
        testDevices: List<String> = AdRepository.getTestDevices()
    ) {
        intertitialAd?.let { intertitialAd ->
            intertitialAd.adListener = listener
            val builder: AdRequest.Builder = AdRequest.Builder()
            // AdRepository's default list is empty, so the request has no test devices unless the
            // caller passes some.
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
                // Replaces the listener set by load(), so later callbacks from this ad reach only
                // the show listener.
                intertitialAd.adListener = listener
                intertitialAd.show()
            }
        }
    }
}
