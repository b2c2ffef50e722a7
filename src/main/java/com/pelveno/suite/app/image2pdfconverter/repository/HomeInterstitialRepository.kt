/*
 * The interstitial whose unit id is the home_interstitial string.
 */
package com.pelveno.suite.app.image2pdfconverter.repository

import com.pelveno.suite.app.image2pdfconverter.R

object HomeInterstitialRepository : InterstitialRepository(R.string.home_interstitial)
