package com.pelveno.suite.app.image2pdfconverter.repository

import io.paperdb.Paper

/**
 * Remembers, across restarts, that the user answered the rate dialog.
 */
object RateAppRepository {

    private const val userActedKey = "rateAppUserActed"

    fun flagUserActed() {
        Paper.book().write(userActedKey, true)
    }

    fun userActed(): Boolean = Paper.book().read(userActedKey, false)!!
}
