/*
 * Helpers callable from any object: ui and background hand a task to Needle's main-thread or
 * background executor, and waitFor blocks the current thread. isNetworkAvailable reports whether
 * the active network is connected. quiet runs a block and prints any Exception instead of throwing
 * it.
 */
package com.pelveno.suite.app.image2pdfconverter.extensions

import android.content.Context
import android.net.ConnectivityManager
import needle.Needle

fun Any.ui(task: () -> Unit) {
    Needle.onMainThread().execute(task);
}

fun Any.background(task: () -> Unit) {
    Needle.onBackgroundThread().execute(task);
}

fun Any.waitFor(milliseconds: Long) {
    Thread.sleep(milliseconds)
}

fun Any.isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    // No active network counts as unavailable.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

fun Any.quiet(it: () -> Unit) {
    try {
        it();
    } catch (e: Exception) {
        e.printStackTrace();
    }
}
