package com.pelveno.suite.app.image2pdfconverter.extensions

fun Int.percentRelativeTo(total: Int): Float {
    // The share of total that this count is, in percent: 1 of 3 gives 33.3. A zero receiver gives 0.
    return if (this == 0) {
        0f
    } else {
        this * 100f / total
    }
}
