/*
 * Wraps one reassignable File; data-class equality and hashCode compare that File.
 */
package com.pelveno.suite.word2pdfconverter.backend

import java.io.File

data class PdfFile (
    var file: File
)
