/*
 * Bundles a PDF search's query, root folder, cache flag and start/result/complete callbacks;
 * lateinit fields throw if read before assignment.
 */
package com.pelveno.suite.app.image2pdfconverter.backend.pdf

import com.pelveno.suite.word2pdfconverter.backend.PdfFile
import java.io.File

class PdfFilesSearchTask {

    lateinit var query: String
    lateinit var root: File
    var acceptWholeCachedResults: Boolean = false

    lateinit var onStart: () -> Unit
    lateinit var onResult: (List<PdfFile>) -> Unit
    lateinit var onComplete: () -> Unit

}
