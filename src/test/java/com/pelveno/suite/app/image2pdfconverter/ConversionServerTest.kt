/*
 * Runs Backend.convert against a local ConversionServer on a free port. Each file gets a
 * controller that records its progress, outputs and errors in an Outcome, and the batch callback
 * ends the wait. One test checks the PDFs written beside the images, their page size, that no file
 * stays open and that the recent files list them. The other sends a non-image, a wrong path and a
 * dead port, and checks that each failure reaches the matching callback.
 */
package com.pelveno.suite.app.image2pdfconverter

import com.pelveno.suite.app.image2pdfconverter.backend.conversion.MultipleConversionTask
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.sun.net.httpserver.HttpServer
import conversionserver.ConversionServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/** Backend.convert through the conversion server stand-in. */
class ConversionServerTest : AppTest() {

    /**
     * Started before each test and stopped after it, so every test gets a fresh server.
     */
    private lateinit var server: HttpServer

    /**
     * Filled by one file's controller callbacks; progress keeps every value in order, so its last
     * entry is the final one.
     */
    private class Outcome {
        val progress = mutableListOf<Int>()
        val done = mutableListOf<File>()
        var serverError = false
        var networkError = false
    }

    private fun endpoint(port: Int) =
        System.setProperty("conversion.endpoint.url", "http://127.0.0.1:$port/conversion/convert_to_pdf")

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; the real one is read back from the address.
        server = ConversionServer.start(0)
        endpoint(server.address.port)
        Backend.sharedInstance.workDir.mkdirs()
    }

    @After
    fun stopServer() {
        server.stop(0)
        // Cleared so no later test inherits this server's address.
        System.clearProperty("conversion.endpoint.url")
    }

    /** The files under [folders] that this process holds open (Linux's /proc/self/fd). */
    private fun openFilesUnder(vararg folders: File): List<String> = File("/proc/self/fd").listFiles()!!
        .mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        .filter { path -> folders.any { path.startsWith(it.canonicalPath) } }

    /**
     * Returns one Outcome per file, in argument order, with the batch list. It blocks up to 20 s,
     * running the looper, until onComplete fires. mustWaitAd answers false.
     */
    private fun convert(vararg files: File): Pair<List<Outcome>, List<File>> {
        val outcomes = files.map { Outcome() }
        var batch: List<File>? = null
        Backend.sharedInstance.convert(MultipleConversionTask().apply {
            context = app
            onProgress = { _, _, _ -> }
            onComplete = { batch = it }
            onFail = {}
            mustWaitAd = { false }
            fileMap = files.zip(outcomes).associate { (file, outcome) ->
                file to MultipleConversionTask.ConversionTaskController().apply {
                    onProgress = { _, _, value -> outcome.progress += value }
                    onComplete = { outcome.done += it }
                    onServerError = { outcome.serverError = true }
                    onNetworkException = { outcome.networkError = true }
                }
            }
        })
        waitUntil("the batch") { batch != null }
        return outcomes to batch!!
    }

    @Test
    fun imagesComeBackAsPdfsBesideThemAndAreRegistered() {
        val photo = image(File(storage, "DCIM/photo.jpg"), "jpg", 64, 48)
        val scan = image(File(storage, "DCIM/scan.png"), "png", 30, 90)
        val (outcomes, batch) = convert(photo, scan)
        // Checked right after the batch, so a stream the conversion forgot to close under storage
        // or workDir fails here.
        assertEquals("files left open", emptyList<String>(), openFilesUnder(storage, Backend.sharedInstance.workDir))
        // The output name is the input's full name plus ".pdf", in the same folder.
        val pdfs = listOf(File(storage, "DCIM/photo.jpg.pdf"), File(storage, "DCIM/scan.png.pdf"))
        assertEquals(pdfs, batch)
        pdfs.zip(outcomes).forEach { (pdf, outcome) ->
            assertEquals(1, pageCount(pdf))
            assertEquals(listOf(pdf), outcome.done)
            assertEquals(100, outcome.progress.last())
        }
        // scan.png was 30×90 pixels, so its page is 30×90.
        val size = org.apache.pdfbox.pdmodel.PDDocument.load(pdfs[1]).use { it.getPage(0).mediaBox }
        assertEquals(30f to 90f, size.width to size.height)

        var recent = emptyList<File>()
        // An empty query with three callbacks; only the last one, receiving the matches, is used.
        Backend.sharedInstance.searchRecentConvertedPdfFiles("", {}, {}, { found -> recent = found.map { it.file } })
        waitUntil("the recent files") { recent.toSet() == pdfs.toSet() }
    }

    @Test
    fun serverAndNetworkErrorsReachTheirCallbacks() {
        val notes = File(storage, "notes.txt").apply { writeText("not an image") }
        // A text file is refused by the server: a server error, and no PDF in the batch.
        val (refused, none) = convert(notes)
        assertTrue(refused.single().serverError)
        assertTrue(none.isEmpty())

        // Same server but an unknown path; set directly because endpoint() always uses the convert
        // path.
        System.setProperty("conversion.endpoint.url", "http://127.0.0.1:${server.address.port}/conversion/elsewhere")
        val (notFound, _) = convert(image(File(storage, "b.png")))
        assertTrue(notFound.single().serverError)

        // The socket is closed as soon as its port is read, so nothing listens there and the
        // request fails as a network error without output.
        endpoint(ServerSocket(0).use { it.localPort })
        val (unreachable, _) = convert(image(File(storage, "a.png")))
        assertTrue(unreachable.single().networkError)
        assertTrue(unreachable.single().done.isEmpty())
    }
}
