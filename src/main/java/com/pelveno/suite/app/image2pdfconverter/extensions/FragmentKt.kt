/*
 * Lets a fragment run blocks on the main or a background thread through Needle, run a block while
 * swallowing exceptions, and open a PDF through its host activity.
 */
package com.pelveno.suite.app.image2pdfconverter.extensions

import androidx.fragment.app.Fragment
import needle.Needle
import java.io.File

fun Fragment.ui(it: () -> Unit) {
    // activity!! throws if the fragment is detached, and a finishing activity drops the block.
    if (!this.activity!!.isFinishing) {
        Needle.onMainThread().execute { it() }
    }
}

fun Fragment.background(it: () -> Unit) {
    if (!activity!!.isFinishing)
        Needle.onBackgroundThread().execute { it() }
}

fun Fragment.quiet(it: () -> Unit) {
    // Only Exception is caught and printed; Errors still propagate.
    try {
        it()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Fragment.openPdfFile(it: File) {
    this.activity!!.openPdfFile(it)
}
