/*
 * Carries the input file, Android context, premium flag and callbacks that convertFile reads. The
 * lateinit properties it reads must be set before that call, and premiumUser defaults to the
 * standard endpoint.
 */
package com.pelveno.suite.app.image2pdfconverter.backend.conversion

import android.content.Context
import java.io.File

class ConversionTask {
    lateinit var context: Context
    lateinit var file: File
    lateinit var onProgress: (title: String, description: String, progress: Int) -> Unit
    lateinit var onComplete: (file: File) -> Unit
    lateinit var onNetworkException: () -> Unit
    lateinit var onServerError: () -> Unit
    lateinit var mustWaitAd: () -> Boolean
    var premiumUser = false
}
