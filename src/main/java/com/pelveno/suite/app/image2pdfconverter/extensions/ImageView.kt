/*
 * Shows previews in ImageViews through Picasso. A URL loads as given, and an existing image file
 * is scaled to fit 350x500; a missing file gets a placeholder drawable instead. A PDF preview uses
 * a JPEG of its first page, cached under the file's md5 name. That rendering and the file checks
 * run inside background and quiet, and each Picasso load goes through ui.
 */
package com.pelveno.suite.app.image2pdfconverter.extensions

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import com.pelveno.suite.app.image2pdfconverter.R
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream

fun ImageView.imageUrl(url: String) {
    Picasso.with(context).load(url).into(this)
}

fun showImagePreview(file: File, imageView: ImageView) {

    // Only an Activity context gets a load; with any other context the view is left untouched.
    if (imageView.context is Activity) {
        if (file.exists()) {

            Picasso.with(imageView.context)
                    .load(file)
                    .resize(350, 500)
                    .centerInside()
                    .into(imageView)
        } else {
            Picasso.with(imageView.context)
                    .load(R.drawable.ic_image_preview_red_24dp)
                    .into(imageView)
        }
    }
}

fun ImageView.showPdfPreview(pdfFile: File) {
    background {
        quiet {
            // The name comes from pdfFile.md5(), so a PDF already rendered is reused from the
            // cache directory instead of being rendered again.
            val thumbnail = File(context.cacheDir!!, pdfFile.md5())
            if (!thumbnail.exists()) {
                generatePdfThumb(pdfFile, thumbnail, context)
            }
            // Checked again because generatePdfThumb swallows its failures, so a missing file
            // means the placeholder is shown.
            if (thumbnail.exists()) {
                ui {
                    Picasso.with(context).load(thumbnail).noFade().apply {
                        // A view not laid out yet reports a zero size, so 250x350 is used instead.
                        resize(
                            if (width <= 0) 250 else width,
                            if (height <= 0) 350 else height
                        )
                    }.into(this@showPdfPreview)
                }
            } else {
                ui {
                    Picasso.with(context).load(R.drawable.ic_image_preview_red_24dp).into(this@showPdfPreview)
                }
            }
        }
    }
}

/**
 * Renders only page 0 at one pixel per point, so a 612x792-point page gives a 612x792 bitmap,
 * saved as JPEG quality 30.
 */
private fun ImageView.generatePdfThumb(
    pdfFile: File,
    outputFile: File,
    context: Context
) {
	val pdfiumCore = PdfiumCore(context)
	var descriptor: ParcelFileDescriptor? = null
	var pdfDocument: PdfDocument? = null
	try {
		descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
		//create a document instance
		pdfDocument = pdfiumCore.newDocument(descriptor)
		//open the first page
		pdfiumCore.openPage(pdfDocument, 0)

		// get the width and height for the pdf page
		val width = pdfiumCore.getPageWidthPoint(pdfDocument, 0)
		val height = pdfiumCore.getPageHeightPoint(pdfDocument, 0)

		// ARGB_8888 - best quality, high memory usage, higher possibility of OutOfMemoryError
		// RGB_565 - little worse quality, twice less memory usage
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

		pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height)

		FileOutputStream(outputFile).use {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, it)
		}
	} catch (ignored: Exception) {
		// a failed thumbnail simply leaves no file behind
	} finally {
		// important! The document closes its descriptor; one that failed to open closes it here.
		if (pdfDocument != null) pdfiumCore.closeDocument(pdfDocument) else descriptor?.close()
	}
}
