/*
 * Splash for opening a PDF handed over by another app through a VIEW intent. While the logo
 * bounces in and the text fades in and then out, onAllPermissionsGranted, called once the
 * permissions listed in permissions() are granted, resolves the intent data to a file and opens
 * it. A file URI, or any URI below API 24, is turned into a path by AccessStorageApi. Other URIs
 * on newer releases are matched against files under external storage by their trailing path
 * segments. Any other action, and any exception, sends the user to SplashActivity instead.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import com.github.florent37.viewanimator.AnimationListener.Start
import com.github.florent37.viewanimator.AnimationListener.Stop
import com.github.florent37.viewanimator.ViewAnimator.animate
import com.pelveno.suite.app.image2pdfconverter.extensions.openPdfFile
import com.pelveno.suite.app.image2pdfconverter.extensions.quiet
import com.pelveno.suite.app.image2pdfconverter.util.AccessStorageApi
import kotlinx.android.synthetic.main.activity_splash.*
import java.io.File

class SplashToOpenPdfActivity : BaseActivity() {

    override fun onAllPermissionsGranted() {
        quiet {
            getIntentToReadFromOtherApp()
        }
    }

    override fun permissions(): Array<String> {
        return arrayOf(
            READ_EXTERNAL_STORAGE,
            WRITE_EXTERNAL_STORAGE
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_to_open_pdf)
        setupLayout()
        runAnimations()
    }

    private fun setupLayout() {
        setContentView(R.layout.activity_splash)
        //Make it invisible
        image.visibility = View.INVISIBLE
        logoText.visibility = View.INVISIBLE
    }

    private fun runAnimations() {
        bounceInLogo()
    }

    private fun bounceInLogo() {
        // The sequence runs a 500 ms bounce, then a 500 ms text fade-in, then a 500 ms fade-out of
        // both after a 1000 ms delay.
        animate(image).bounceIn().duration(500).onStart(Start {
            image.visibility =
                View.VISIBLE
        }).onStop(Stop {
            fadeInLogoText()
        }).start()
    }

    private fun fadeInLogoText() {
        animate(logoText).fadeIn().duration(500).onStart(Start {
            logoText.visibility =
                View.VISIBLE
        }).onStop(Stop {
            fadeOutLogoAndText()
        }).start()
    }

    private fun fadeOutLogoAndText() {
        animate(image, logoText).fadeOut().startDelay(1000).duration(500).onStop(Stop { }).start()
    }

    /**
     * Both files are made canonical, which resolves ".." and symlinks. The loop then walks up the
     * parents until one equals the base or no parent is left. For example, base
     * /storage/emulated/0 and file /storage/emulated/0/Docs/a.pdf reach the base after two steps
     * and return true.
     */
    private fun isInsideDirectory(base: File, file: File): Boolean {
        val basePath = base.canonicalFile
        var current: File? = file.canonicalFile
        while (current != null) {
            if (current == basePath) return true
            current = current.parentFile
        }
        return false
    }

    private fun getIntentToReadFromOtherApp() {
        try {
            // Only the VIEW action is handled here, and anything else goes to the normal splash.
            if (intent.action != null && intent.action == "android.intent.action.VIEW") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (intent.data?.scheme == "file") {
                        val filePath = AccessStorageApi.getPath(this, intent.data)
                        openPdfFile(File(filePath))
                        finish()
                    } else {
                        // Build longer and longer trailing parts of the URI path under external storage until an existing file is found
                        val path = intent.data?.path
                        // For example, "/external/Docs/a.pdf" splits into "", "external", "Docs",
                        // "a.pdf". Only trailing empty pieces are dropped.
                        val array = path!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                        val size = array.size
                        var k = -1
                        var candidatePath = ""
                        var trailingPath = ""
                        var found = false
                        // For that example, the candidates are "<root>/a.pdf/", then
                        // "<root>/Docs/a.pdf/", and so on, each with a trailing slash. If no
                        // candidate exists inside external storage, k runs past index 0, the array
                        // access throws, and the catch below opens SplashActivity.
                        while (!found) {

                            candidatePath = Environment.getExternalStorageDirectory().absolutePath + "/"
                            k += 1
                            trailingPath = array[size - 1 - k] + "/" + trailingPath
                            candidatePath += trailingPath
                            println(candidatePath)
                            found = File(candidatePath).exists() &&
                                isInsideDirectory(Environment.getExternalStorageDirectory(), File(candidatePath))

                        }
                        // This strips the trailing "/" left by the last loop step.
                        val foundPath = candidatePath.substring(0, candidatePath.length - 1)

                        if (foundPath.isNotEmpty()) {
                            openPdfFile(File(foundPath))
                            finish()
                        }
                    }
                } else {
                    // Below API 24, every scheme is resolved through AccessStorageApi.getPath.
                    val uri = intent.data
                    val filePath = AccessStorageApi.getPath(this, uri)
                    openPdfFile(File(filePath))
                    finish()
                }

            } else {
                val intent = Intent(this, SplashActivity::class.java)
                startActivity(intent)
                finish()
            }
        } catch (e: Exception) {
            // This also catches a null intent data path, which makes the !! above throw.
            e.printStackTrace()
            val intent = Intent(this, SplashActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
