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
        Executors
            .newSingleThreadExecutor()
            .execute(ApplicationStarter(this))
        MobileAds.initialize(this, getString(R.string.admob_ca_app_pub_id))
        Paper.init(this)
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        lateinit var instance: Image2PdfApplication
    }

}
