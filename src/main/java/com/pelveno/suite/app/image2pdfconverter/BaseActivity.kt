package com.pelveno.suite.app.image2pdfconverter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.pelveno.suite.app.image2pdfconverter.exception.GlobalExceptionHandler
import com.pelveno.suite.app.image2pdfconverter.extensions.hasPermissions

/**
 * Base activity.
 * Handles the permission granting
 */
open class BaseActivity : AppCompatActivity() {

    val permissionRequestCode = 1023

    // Set once the user refuses, so that the resume which follows the prompt does not ask again.
    private var permissionsRefused = false

    open fun onAllPermissionsGranted() {
        // hook method when all permissions are granted
    }

    open fun onPermissionsNotGranted() {
        // hook method when permissions are not granted
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applies to every thread in the process and is replaced again on each activity creation,
        // so the most recently created activity is the one passed to the handler.
        Thread.setDefaultUncaughtExceptionHandler(
            GlobalExceptionHandler(this)
        )
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so permissions revoked while the activity was in the background
        // are requested again, unless the user has refused them here.
        if (hasNecessaryPermissions()) {
            onAllPermissionsGranted()
            return
        }
        if (!permissionsRefused) requestPermissions()
    }

    fun isCompressPdfAppInstalled(): Boolean {
        return isPackageInstalled("br.com.pequiapps.compressor_pdf")
    }

    /**
     * Launches the PDF compressor app if installed, otherwise opens its store page.
     */
    fun openCompressPdfApp() {
        if (isPackageInstalled("br.com.pequiapps.compressor_pdf")) {
            val launchIntent = getLaunchIntent("br.com.pequiapps.compressor_pdf")
            // A missing or failed launch falls through to the store page.
            if (launchIntent != null) try {
                startActivity(launchIntent)
                return
            } catch (e: ActivityNotFoundException) {
            }
        }
        // The web store link is tried first, and the market scheme only if no app handles it.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "br.com.pequiapps.compressor_pdf")
                )
            )
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "br.com.pequiapps.compressor_pdf")
                )
            )
        }
    }

    fun isPackageInstalled(packageName: String): Boolean {
        var installed = false
        try {
            // Throws NameNotFoundException when the package is absent, which leaves installed
            // false.
            packageManager.getPackageInfo(packageName, 0)
            installed = true
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return installed
    }

    fun getLaunchIntent(packageName: String): Intent? {
        return packageManager.getLaunchIntentForPackage(packageName)
    }

    fun requestPermissions() {
        ActivityCompat.requestPermissions(
            this,
            permissions(),
            permissionRequestCode,
        )
    }

    private fun hasNecessaryPermissions(): Boolean {
        return hasPermissions(permissions())
    }

    /**
     * Subclasses override this. The empty default requires no permissions.
     */
    open fun permissions(): Array<String> {
        return emptyArray()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty grantResults, which a cancelled request can deliver, counts as all granted
        // because all() is true on an empty array. The request code is not checked.
        val areGranted = grantResults.all { result ->
            result == PackageManager.PERMISSION_GRANTED
        }
        if (areGranted) {
            onAllPermissionsGranted()
        } else {
            permissionsRefused = true
            onPermissionsNotGranted()
        }
    }

    fun shareSingle(uri: Uri) {
        // Sharing is dropped after the request, so the user has to share again once permissions
        // are granted.
        if (!hasNecessaryPermissions()) {
            requestPermissions()
            return
        }

        try {
            val share = Intent()
            share.action = Intent.ACTION_SEND
            share.putExtra(Intent.EXTRA_STREAM, uri)
            share.type = "application/pdf"
            startActivity(Intent.createChooser(share, resources.getText(R.string.share_file)))
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show()
        }
    }
}
