/*
 * The interstitial whose unit id is the conversion_interstitial string.
 */
package com.pelveno.suite.app.image2pdfconverter.repository

import com.pelveno.suite.app.image2pdfconverter.R

object ConversionInterstitialRepository : InterstitialRepository(R.string.conversion_interstitial)
