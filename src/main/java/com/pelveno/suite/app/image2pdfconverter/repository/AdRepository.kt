package com.pelveno.suite.app.image2pdfconverter.repository

object AdRepository {

    /**
     * Devices that receive test ads; none are registered.
     */
    fun getTestDevices(): List<String> = emptyList()
}
