/*
 * Turns a list of image files into one PDF in the background while a progress dialog names each
 * file. The image list and the name come from the intent extras. Backend supplies the output file.
 * writePdf draws the pages and reports the file it is about to decode through a callback. The UI
 * thread then either deletes an empty result or registers the PDF and offers its actions.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.graphics.BitmapFactory
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import cn.pedant.SweetAlert.SweetAlertDialog
import com.pelveno.suite.app.image2pdfconverter.dialog.PdfFileActionsDialog
import com.pelveno.suite.app.image2pdfconverter.extensions.background
import com.pelveno.suite.app.image2pdfconverter.extensions.ui
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.File

/**
 * Writes the images under ARG_SOURCE, in their order, into one PDF named ARG_NAME, one page of the
 * image's size per image, then shows the actions for the new file.
 */
class ConversionActivity : BaseActivity() {

    companion object {
        const val ARG_SOURCE = "ARG_SOURCE"
        const val ARG_NAME = "ARG_NAME"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversion)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The cast is unchecked. ConversionNameActivity passes on, unchanged, whatever it received
        // under the same key.
        @Suppress("UNCHECKED_CAST")
        val images = intent.getSerializableExtra(ARG_SOURCE) as ArrayList<File>
        val name = intent.getStringExtra(ARG_NAME)!!

        val progress = SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
            .setTitleText(getString(R.string.converting))
        // Not cancelable, so back or an outside tap can't hide it while the file is still being
        // written.
        progress.setCancelable(false)
        progress.show()

        background {
            val pdf = Backend.sharedInstance.createOutputFile(name)
            // The callback runs on the background thread before each decode, so the text also
            // names files that are later skipped. It posts the change to the UI thread.
            val pages = writePdf(images, pdf) { image ->
                ui { progress.setContentText(getString(R.string.converting_file, image.name)) }
            }
            ui {
                progress.dismiss()
                // With no page written, writePdf saved nothing: the output file is deleted and an
                // error toast replaces the actions dialog.
                if (pages == 0) {
                    pdf.delete()
                    Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show()
                    return@ui
                }
                Backend.sharedInstance.registerPdfFile(pdf)
                // Set on every conversion that produced pages, before the actions dialog opens.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("mustShowRateDialog", true).apply()
                PdfFileActionsDialog.newInstance(pdf).show(supportFragmentManager, "")
            }
        }
    }

    /**
     * Images are decoded by content, as gallery picks have no extension. A file that decodes to
     * nothing is skipped. Returns the number of pages written; with none, nothing is saved.
     */
    private fun writePdf(images: List<File>, output: File, onImage: (File) -> Unit): Int {
        var pages = 0
        // use closes the document even when drawing or saving throws.
        PDDocument().use { document ->
            for (image in images) {
                onImage(image)
                // decodeFile returns null for data it can't decode. Such a file gets no page and
                // doesn't count, so pages counts only drawn images.
                val bitmap = BitmapFactory.decodeFile(image.absolutePath) ?: continue
                // The page takes the bitmap's pixel size in PDF units, so a 40×30 image gives a
                // 40×30 page. drawImage at the origin then uses the image's own size and fills the
                // page exactly.
                val page = PDPage(PDRectangle(bitmap.width.toFloat(), bitmap.height.toFloat()))
                document.addPage(page)
                // Lossless, so the pixels are kept without JPEG compression.
                val xObject = LosslessFactory.createFromImage(document, bitmap)
                PDPageContentStream(document, page).use { it.drawImage(xObject, 0f, 0f) }
                pages++
            }
            // For example, three inputs that all fail to decode leave pages at 0, and the output
            // is never written.
            if (pages > 0) {
                document.save(output)
            }
        }
        return pages
    }
}
