/*
 * Keeps the PDF viewer's interstitial in a process-wide singleton, and of() reads its unit id from
 * string resources. of() must run before load() and show(). Each call to of() drops the previous
 * ad and creates a fresh, unloaded one, so load() must follow it.
 */
package com.pelveno.suite.app.image2pdfconverter.repository

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.pelveno.suite.app.image2pdfconverter.R

object ViewPdfInterstitialRepository {

    private var intertitialAd: InterstitialAd? = null

    fun of(context: Context): ViewPdfInterstitialRepository {
        intertitialAd = InterstitialAd(context)
        intertitialAd!!.adUnitId = context.getString(R.string.view_pdf_interstitial)
        return this
    }

    fun load(
        listener: AdListener = object : AdListener() {},
        testDevices: List<String> = AdRepository.getTestDevices()
    ) {
        intertitialAd?.let { intertitialAd ->
            intertitialAd.adListener = listener
            val builder: AdRequest.Builder = AdRequest.Builder()
            testDevices.forEach(builder::addTestDevice)
            intertitialAd.loadAd(builder.build())
        }
    }

    fun loaded(): Boolean {
        return intertitialAd?.isLoaded ?: false
    }

    fun show() {
        intertitialAd?.let { intertitialAd ->
            if (intertitialAd.isLoaded) {
                // No listener is set here, so the one passed to load() also receives the display
                // callbacks.
                intertitialAd.show()
            }
        }
    }

}
