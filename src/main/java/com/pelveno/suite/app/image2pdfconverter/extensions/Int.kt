package com.pelveno.suite.app.image2pdfconverter.extensions

fun Int.percentRelativeTo(total: Int): Float {
    // A zero receiver returns 0 instead of dividing by zero.
    return if (this == 0) {
        0f
    } else {
        total / this * 100f
    }
}
