/*
 * Holds settings for converting several files: a shared context, overall progress, completion with
 * all resulting files, and one failure callback. fileMap gives each input file its own
 * ConversionTaskController, which holds that file's progress, completion and error callbacks.
 */
package com.pelveno.suite.app.image2pdfconverter.backend.conversion

import android.content.Context
import java.io.File

class MultipleConversionTask {

    class ConversionTaskController {
        lateinit var onProgress: (title: String, description: String, progress: Int) -> Unit
        lateinit var onComplete: (file: File) -> Unit
        lateinit var onNetworkException: () -> Unit
        lateinit var onServerError: () -> Unit
    }

    lateinit var context: Context
    lateinit var onProgress: (title: String, description: String, progress: Int) -> Unit
    lateinit var onComplete: (files: ArrayList<File>) -> Unit
    lateinit var onFail: () -> Unit
    lateinit var mustWaitAd: () -> Boolean
    lateinit var fileMap: Map<File, ConversionTaskController>
}
