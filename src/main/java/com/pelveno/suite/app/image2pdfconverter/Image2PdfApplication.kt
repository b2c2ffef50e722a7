package com.pelveno.suite.app.image2pdfconverter

import android.annotation.SuppressLint

import androidx.multidex.MultiDexApplication

import com.google.android.gms.ads.MobileAds

import io.paperdb.Paper

import java.util.concurrent.Executors

class Image2PdfApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // ApplicationStarter runs on its own thread, so it can still be running while MobileAds
        // and Paper are initialised below.
        // Shut down once ApplicationStarter has run, so its thread does not stay behind.
        Executors
            .newSingleThreadExecutor()
            .apply { execute(ApplicationStarter(this@Image2PdfApplication)) }
            .shutdown()
        MobileAds.initialize(this, getString(R.string.admob_ca_app_pub_id))
        Paper.init(this)
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        lateinit var instance: Image2PdfApplication
    }

}
