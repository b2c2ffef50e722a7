/*
 * Starts the three viewers with the intents they take. ViewPdfActivity gets a path extra.
 * SplashToOpenPdfActivity gets a VIEW intent from another app and is expected to forward a PDF it
 * finds to the viewer, or else fall back to SplashActivity. ViewImageActivity gets an image file
 * and pages through the folder that holds it. Shares are read through sharedStream, which takes
 * the intent wrapped in EXTRA_INTENT of the started intent and returns its EXTRA_STREAM.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The PDF viewer, PDFs opened from other apps, the image viewer. */
class ViewersTest : AppTest() {

    private fun viewPdf(file: File) =
        start(ViewPdfActivity::class.java, Intent().putExtra(ViewPdfActivity.ARG_FILE_PATH, file.absolutePath))

    /**
     * A short touch at 50,50 with a duration argument of 50, used to flip the viewer's action bar.
     */
    private fun tap(view: View) = touch(view, 50f, 50f, 50)

    private fun sharedStream(): Uri? =
        nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)

    @Test
    fun pdfViewerShowsTitlePagesTogglesTheBarAndShares() {
        // Three pages, so the label reads 1/3 on the first page.
        val viewer = viewPdf(pdf(File(storage, "Docs/manual.pdf"), 3))
        assertEquals("manual.pdf", viewer.title)
        waitUntil("the page label") { viewer.findViewById<TextView>(R.id.pageNumber).text == "1/3" }
        // After about a second the bar is hidden without a touch; each tap then flips it.
        idleFor(1_100)
        assertFalse(viewer.supportActionBar!!.isShowing)
        tap(viewer.findViewById<PDFView>(R.id.pdfView))
        assertTrue(viewer.supportActionBar!!.isShowing)
        tap(viewer.findViewById<PDFView>(R.id.pdfView))
        assertFalse(viewer.supportActionBar!!.isShowing)

        shadowOf(viewer).clickMenuItem(R.id.share)
        // The shared URI goes through the packageName.provider authority: storage maps to
        // external, and Docs/manual.pdf keeps its relative path.
        assertEquals(Uri.parse("content://${app.packageName}.provider/external/Docs/manual.pdf"), sharedStream())
    }

    private fun openFromAnotherApp(intent: Intent): Intent {
        grantStorage()
        start(SplashToOpenPdfActivity::class.java, intent)
        return nextStarted()!!
    }

    @Test
    fun pdfFromAnotherAppOpensInTheViewer() {
        val file = pdf(File(storage, "Docs/manual.pdf"))
        // A file URI, and a content URI whose path ends in external/Docs/manual.pdf, both have to
        // resolve to the same file on storage.
        for (uri in listOf(Uri.fromFile(file), Uri.parse("content://com.mail.app/attachments/external/Docs/manual.pdf"))) {
            val viewer = openFromAnotherApp(Intent(Intent.ACTION_VIEW, uri))
            assertEquals(ViewPdfActivity::class.java.name, viewer.component!!.className)
            assertEquals(file.absolutePath, viewer.getStringExtra(ViewPdfActivity.ARG_FILE_PATH))
        }
        // An intent with no data, and a content URI naming a file that does not exist, both fall
        // back to the splash.
        for (intent in listOf(Intent(), Intent(Intent.ACTION_VIEW, Uri.parse("content://com.mail.app/attachments/missing.pdf")))) {
            assertEquals(SplashActivity::class.java.name, openFromAnotherApp(intent).component!!.className)
        }
    }

    @Test
    fun imageViewerPagesThroughTheFolderSharesTogglesAndConverts() {
        val folder = File(storage, "DCIM")
        // substringAfter('.') passes png, jpg and png as the second argument of image.
        listOf("a.png", "b.jpg", "c.png").forEach { image(File(folder, it), it.substringAfter('.')) }
        File(folder, "notes.txt").writeText("notes")
        // The viewer pages through the folder in its listing order; open the second image.
        val images = folder.listFiles()!!.filter { it.name != "notes.txt" }
        val viewer = start(ViewImageActivity::class.java, Intent().putExtra(ViewImageActivity.FILE, images[1]))
        val pager = viewer.findViewById<ViewPager>(R.id.container)
        waitUntil("the images") { pager.adapter != null }
        assertEquals(images, (pager.adapter as ViewImageActivity.SectionsPagerAdapter).itens)
        assertEquals(1, pager.currentItem)
        assertEquals(images[1].name, viewer.title)
        // Changing the page changes the title to c's name at once, with no idle.
        pager.currentItem = 2
        val c = images[2]
        assertEquals(c.name, viewer.title)

        shadowOf(viewer).clickMenuItem(R.id.share)
        assertEquals(Uri.fromFile(c), sharedStream())

        // After a second the app bar is invisible; a click on c's page brings it back.
        idleFor(1_000)
        val appBar = viewer.findViewById<View>(R.id.appBarLayout)
        assertEquals(View.INVISIBLE, appBar.visibility)
        // The page's fragment is found by its FILE argument, which holds c's absolute path.
        viewer.supportFragmentManager.fragments.single { it.requireArguments().getString(ViewImageActivity.FILE) == c.absolutePath }
            .requireView().performClick()
        idleFor(1_000)
        assertEquals(View.VISIBLE, appBar.visibility)

        // Convert sends only the current image, as a one-element list under
        // ConversionActivity.ARG_SOURCE, to ConversionNameActivity.
        viewer.findViewById<View>(R.id.convert).performClick()
        val naming = nextStarted()!!
        assertEquals(ConversionNameActivity::class.java.name, naming.component!!.className)
        assertEquals(arrayListOf(c), naming.getSerializableExtra(ConversionActivity.ARG_SOURCE))
    }
}
