/*
 * Visibility shortcuts: hide keeps the view's layout space, while gone releases it.
 */
package com.pelveno.suite.app.image2pdfconverter.extensions

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}
