/*
 * Extension helpers on Activity that send a PDF to the in-app viewer, an outside viewer, the share
 * sheet or the store, plus storage, timing, random-chance and dialog helpers. openWith picks the
 * intent path by OS version. Both paths fall back to openPdfAppOnStore when no app handles the
 * file, and to share for any other failure. Main-thread work goes through ui, which drops the task
 * once the activity is finishing. Background copying relies on background and quiet from AnyKt.
 */
package com.pelveno.suite.app.image2pdfconverter.extensions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import androidx.core.content.FileProvider
import cn.pedant.SweetAlert.SweetAlertDialog
import com.pelveno.suite.app.image2pdfconverter.R
import com.pelveno.suite.app.image2pdfconverter.ConversionActivity
import com.pelveno.suite.app.image2pdfconverter.ConversionNameActivity
import com.pelveno.suite.app.image2pdfconverter.ViewPdfActivity
import com.pelveno.suite.app.image2pdfconverter.repository.DayRepository
import com.pelveno.suite.app.image2pdfconverter.util.Constants
import com.pelveno.suite.app.image2pdfconverter.util.CopyFile
import java.io.File
import java.io.InputStream
import needle.Needle

fun Activity.isNetworkUnavailable(): Boolean {
    return !isNetworkAvailable(this)
}

fun Activity.ui(it: () -> Unit) {
    // A finishing activity gets nothing posted: the lambda is dropped, not queued for later.
    if (this.isFinishing) {
        return;
    }
    Needle.onMainThread().execute(it)
}

/**
 * The copy runs on a background thread and any Exception is only printed, so the caller returns at
 * once and gets no signal of success or failure.
 */
fun Activity.copyFromStreamQuietAsync(source: InputStream, target: File) {
    background {
        quiet {
            target.outputStream().use { CopyFile.sync(source, it) }
        }
    }
}

fun Activity.externalStorageDirectory(): File {
    return Environment.getExternalStorageDirectory()
}

fun Activity.externalStorageDirectory(child: String): File {
    return File(externalStorageDirectory(), child)
}

fun Activity.createExternalStorageDirectoryIfNotExists(child: String): File {
    // This resolves under the shared external storage root, not the app's private directory.
    val file = externalStorageDirectory(child)
    if (!file.exists()) {
        // mkdirs also creates any missing parent directories along the path.
        file.mkdirs()
    }
    return file
}

fun Activity.random30PercentChance(): Boolean {
    // The truncated value is 0, 1 or 2 with about equal odds, so this is true about one time in
    // three.
    val number = (Math.random()*3).toInt()
    return number == 1
}

fun Activity.random20PercentChance(): Boolean {
    // The truncated value is 0 to 9, and only 0 and 1 pass, so this is true two times in ten.
    val number = (Math.random()*10).toInt()
    return number < 2
}

fun Activity.postDelayed(callback: () -> Unit, mills: Long) {
    // The no-argument Handler binds to the calling thread's Looper, so this must be called from a
    // thread that has one, such as the main thread.
    Handler().postDelayed({ callback() }, mills)
}

fun Activity.androidVersionIsGreatherThanKitKat(): Boolean {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
}

fun Activity.androidVersionIsGreatherThanOrEqualsToOreo(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
}

fun Activity.openPdfFile(it: File) {
    openIt(it)
}

fun Activity.openIt(it: File) {
    let { activity ->
        activity.startActivity(Intent(activity, ViewPdfActivity::class.java).apply {
            // The viewer receives only the absolute path string, so the file must still exist when
            // ViewPdfActivity reads it.
            putExtra(ViewPdfActivity.ARG_FILE_PATH, it.absolutePath)
        })
    }
}

fun Activity.openWith(it: File) {
    if (androidVersionIsGreatherThanOrEqualsToOreo()) {
        openItWith(it)
    } else {
        openItPreAndroidOreo(it)
    }
}

fun Activity.openItPreAndroidOreo(it: File) {
    let { activity ->
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.fromFile(it), "application/pdf");
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY;
        try {
            // The chooser itself always resolves, so a missing handler is checked on the intent.
            if (intent.resolveActivity(activity.packageManager) == null) throw ActivityNotFoundException()
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.open_file)));
        } catch (e: ActivityNotFoundException) {
            activity.openPdfAppOnStore()
        } catch (e: Exception) {
            activity.share(it)
        }
    }
}

fun Activity.openItWith(it: File) {
    let { activity ->
        try {
            // The authority is the package name plus ".provider". A file outside the provider's
            // configured paths throws here and falls to the generic catch, which shares the file
            // instead.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", it)
            activity.grantUriPermission(activity.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            activity.openPdfAppOnStore()
        } catch (e: Exception) {
            activity.share(it)
        }
    }
}

fun Activity.share(files: List<File>) {
    let { activity ->
        val intent = if (files.size > 1) Intent(Intent.ACTION_SEND_MULTIPLE) else Intent(Intent.ACTION_SEND)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.type = "application/pdf"
        val uris = ArrayList<Uri>()
        for (file in files){
            val uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file)
            uris.add(uri)
        }
        // An empty list reaches the else branch, so ACTION_SEND carries an empty list extra.
        if (uris.size == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share))
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)))
    }
}

fun Activity.share(it: File) {
    let { activity ->
        val files = ArrayList<File>()
        files.add(it)
        activity.share(files)
    }
}

fun Activity.openPdfAppOnStore() {
    let { activity ->
        val packageIdThePdfSuite = activity.getString(R.string.pdf_suite_package_id)
        try {
            // The market: scheme needs a store app. Without one, the catch retries with the web
            // URL for the same package id.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageIdThePdfSuite")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageIdThePdfSuite")))
        }
    }
}

// True from Friday after 18h until Saturday before 18h
fun Activity.isSeventhDayOfWeek(): Boolean = DayRepository.isSeventhDayOfWeek()

/**
 * The dialog is built on the main thread through ui. The confirm listener gets both the file and
 * the dialog, so the caller can update or close it.
 */
fun Activity.showConvertQuestionDialog(file: File, onConfirmListener: (file: File, dialog: SweetAlertDialog) -> Unit) {
    ui {
        val dialog = SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE).apply {
            setTitleText(getString(R.string.confirmation))
            setContentText(getString(R.string.conversion_confirmation, file.name))
            setConfirmText(getString(R.string.yes))
            setConfirmClickListener { dialog -> onConfirmListener(file, dialog) }
            setCancelText(getString(R.string.no))
            // The dialog can't be dismissed by back press or outside touch; the user must press
            // yes or no.
            setCancelable(false)
        }
        dialog.show()
    }
}

fun getMaxUploadSize(): Long {
    return Constants.MAX_FILE_SIZE
}

fun Activity.openConversionActivity(file: File) {
    // The single file is wrapped in an ArrayList extra under ConversionActivity's key, though the
    // screen started is ConversionNameActivity.
    startActivity(Intent(this, ConversionNameActivity::class.java).putExtra(ConversionActivity.ARG_SOURCE, arrayListOf(file)))
}
