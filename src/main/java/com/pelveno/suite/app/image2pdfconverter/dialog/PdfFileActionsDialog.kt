/*
 * Shows a non-cancelable dialog of actions for one PDF file, which newInstance stores in the
 * fragment arguments under the "file" key. onCreateDialog inflates the layout, reads the file back
 * and passes both to setupLayout. setupLayout fills in the preview and file name and gives every
 * button a click handler that opens or shares that file.
 */
package com.pelveno.suite.app.image2pdfconverter.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.pelveno.suite.app.image2pdfconverter.R
import com.pelveno.suite.app.image2pdfconverter.extensions.openPdfFile
import com.pelveno.suite.app.image2pdfconverter.extensions.share
import com.pelveno.suite.app.image2pdfconverter.extensions.showPdfPreview
import java.io.File

class PdfFileActionsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity!!.layoutInflater.inflate(R.layout.pdf_actions_dialog, null)
        val builder = AlertDialog.Builder(activity!!)
        builder.setView(view)
        builder.setCancelable(false)

        // Needs the arguments from newInstance: null arguments fail the !!, and a missing "file"
        // entry makes the non-null cast throw.
        val file = arguments!!.getSerializable("file") as File

        setupLayout(view, file)

        return builder.create()
    }

    private fun setupLayout(rootView: View, file: File) {
        // The cast requires the view to have been inflated with an AppCompatActivity as its
        // context; otherwise it throws ClassCastException.
        val context = rootView.context as AppCompatActivity
        val previewImage = rootView.findViewById<ImageView>(R.id.preview)
        val fileNameText = rootView.findViewById<TextView>(org.puremm.image2pdf.gp.R.id.fileName)
        val openButton = rootView.findViewById<Button>(R.id.open)
        val shareButton = rootView.findViewById<Button>(R.id.share)
        val compressPdfButton = rootView.findViewById<Button>(R.id.compressPdf)
        val splitPdfButton = rootView.findViewById<Button>(R.id.splitPdf)
        val mergePdfButton = rootView.findViewById<Button>(R.id.mergePdf)
        val rotatePdfButton = rootView.findViewById<Button>(R.id.rotatePdf)
        val lockPdfButton = rootView.findViewById<Button>(R.id.lockPdf)

        previewImage.showPdfPreview(file)
        fileNameText.text = file.name


        openButton.setOnClickListener { context.openPdfFile(file) }
        shareButton.setOnClickListener { context.share(file) }
        // All five tool buttons go through openPdfSuite, which opens the file the same way the
        // Open button does.
        compressPdfButton.setOnClickListener { openPdfSuite(file) }
        splitPdfButton.setOnClickListener { openPdfSuite(file) }
        mergePdfButton.setOnClickListener { openPdfSuite(file) }
        rotatePdfButton.setOnClickListener { openPdfSuite(file) }
        lockPdfButton.setOnClickListener { openPdfSuite(file) }
    }

    /**
     * The cast throws if the fragment is detached, because context is then null.
     */
    private fun openPdfSuite(file: File) {
        (context as Activity).openPdfFile(file)
    }

    companion object {

        /**
         * Creates a new dialog instance.
         */
        @JvmStatic
        fun newInstance(file: File): PdfFileActionsDialog {
            // Passing the file in the arguments bundle rather than through a constructor lets the
            // fragment be recreated with it after a configuration change.
            val fragment = PdfFileActionsDialog()
            val args = Bundle()

            args.putSerializable("file", file)
            fragment.arguments = args

            return fragment
        }

    }
}
