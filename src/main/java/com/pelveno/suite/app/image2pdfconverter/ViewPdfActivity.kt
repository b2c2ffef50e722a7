/*
 * Shows a PDF file, whose path comes in as an intent extra, in a PDFView, and adds toolbar actions
 * to share it or open it with another app. onCreate sets up the toolbar, loads the file through
 * fromFile and may start an interstitial ad, depending on DayRepository and two interstitial
 * repositories. A tap on the page toggles the action bar and a page-number overlay, and uiIsHidden
 * records which state is current. Each page change fades the overlay in if needed, then fades it
 * out three seconds later, but only if that page is still the current one.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.pedant.SweetAlert.SweetAlertDialog
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler
import com.github.barteksc.pdfviewer.listener.OnDrawListener
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.github.barteksc.pdfviewer.listener.OnRenderListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.ads.AdListener
import com.pelveno.suite.app.image2pdfconverter.extensions.hide
import com.pelveno.suite.app.image2pdfconverter.extensions.openWith
import com.pelveno.suite.app.image2pdfconverter.extensions.share
import com.pelveno.suite.app.image2pdfconverter.extensions.show
import com.pelveno.suite.app.image2pdfconverter.repository.ConversionInterstitialRepository
import com.pelveno.suite.app.image2pdfconverter.repository.DayRepository
import com.pelveno.suite.app.image2pdfconverter.repository.ViewPdfInterstitialRepository
import kotlinx.android.synthetic.main.activity_view_pdf.*
import java.io.File

class ViewPdfActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key for the PDF path. The path is read here in onCreate and read again for
         * every share or openWith action, so the launching intent must keep carrying it.
         */
        val ARG_FILE_PATH = "ARG_FILE_PATH"
    }

    /**
     * Set to true by hideSystemUI and to false by showSystemUI; onTap reads it to decide which way
     * to toggle. It starts false, matching the visible action bar, until loadComplete hides the
     * bar.
     */
    internal var uiIsHidden: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_pdf)
        setSupportActionBar(toolbar)
        enableBackButtonOnToolbar()

        // The path is not kept in a field. A missing extra yields null, which the File constructor
        // rejects with an exception.
        val filePath = intent.getStringExtra(ARG_FILE_PATH)
        val file = File(filePath)
        fromFile(file)
        // Only the last path component is used as the title, not the full path.
        title = file.name

        //Show ad
        if (!DayRepository.isSeventhDayOfWeek()) {
            // No ad is attempted on any run where isSeventhDayOfWeek returns true.
            showInterstitialAd()
        }
    }

    /**
     * Has three outcomes. If the conversion interstitial is not loaded, this only starts that load
     * and shows nothing. If the view interstitial is already loaded, it is shown at once.
     * Otherwise a progress dialog covers the screen while the view interstitial loads.
     */
    private fun showInterstitialAd() {
        if (!ConversionInterstitialRepository.loaded()) {
            ConversionInterstitialRepository.load()
        } else { //Show ad
            if (ViewPdfInterstitialRepository.loaded()) {
                ViewPdfInterstitialRepository.show()
            } else {
                val dialog = SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
                        .setTitleText(getString(R.string.loading))
                        .setContentText(getString(R.string.please_wait))
                // The dialog cannot be cancelled by the user, so only the ad callbacks below close
                // it, on success or on failure.
                dialog.setCancelable(false)
                // The load starts only once the dialog is on screen, so a fast callback cannot
                // dismiss a dialog that has not appeared yet. Here `it` is the shown
                // DialogInterface, which the AdListener captures.
                dialog.setOnShowListener {
                    ViewPdfInterstitialRepository.of(this@ViewPdfActivity)
                            .load(object : AdListener() {
                                override fun onAdLoaded() {
                                    it.dismiss()
                                    ViewPdfInterstitialRepository.show()
                                }

                                // A failed load just closes the dialog and leaves the PDF on view;
                                // no retry is made.
                                override fun onAdFailedToLoad(errorCode: Int) {
                                    it.dismiss()
                                }
                            })
                }
                dialog.show()
            }
        }
    }

    private fun enableBackButtonOnToolbar() {
        // The resulting up arrow arrives in onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only home returns true directly. After running share or openWith, control falls through
        // to super, and its result is returned.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.share -> {
                val filePath = intent.getStringExtra(ARG_FILE_PATH)
                val file = File(filePath)
                share(file)
            }
            R.id.openWith -> {
                val filePath = intent.getStringExtra(ARG_FILE_PATH)
                val file = File(filePath)
                openWith(file)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Loads the PDF with vertical swiping, starting at the first page, fitted to width with 5
     * units between pages, and with no password and no scroll handle. The two local vars are
     * captured by the listener closures and live as long as this load's callbacks do.
     */
    private fun fromFile(file: File) {
        // This is 1-based, unlike the page index the library reports. The delayed fade-out checks
        // compare against it to tell whether the page has changed since they were scheduled.
        var currentPageNumber = 1
        var numberOfPages = 1
        pdfView
                .fromFile(file)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onDraw(object : OnDrawListener {
                    override fun onLayerDrawn(canvas: Canvas?,
                                              pageWidth: Float, pageHeight: Float, displayedPage: Int) {

                    }
                })
                .onLoad(object : OnLoadCompleteListener {
                    override fun loadComplete(nbPages: Int) {
                        // After a one-second delay the action bar is hidden. This also sets
                        // uiIsHidden, so the first tap brings the bar back.
                        Handler().postDelayed({
                            hideSystemUI()
                        }, 1000)
                    }
                })

                .onPageChange(object : OnPageChangeListener {
                    override fun onPageChanged(page: Int, pageCount: Int) {
                        numberOfPages = pageCount
                        // The library's page is 0-based. For example, page 0 of 12 becomes current
                        // page 1 and the text "1/12".
                        currentPageNumber = page + 1
                        pageNumber.text = "${page + 1}/$pageCount"

                        // If the overlay is already visible, only a fade-out is scheduled;
                        // otherwise it fades in first. For example, if the user moves from page 2
                        // to page 3 within three seconds, page 2's timer finds currentPageNumber
                        // is 3 and does nothing, so only page 3's timer hides the overlay.
                        if (pageNumberBlock.visibility == View.VISIBLE) {
                            // The page is captured now, so three seconds later it can be compared
                            // with whatever page is current by then.
                            val shownPage = page + 1
                            Handler().postDelayed({
                                if (shownPage == currentPageNumber) {
                                    ViewAnimator
                                            .animate(pageNumberBlock)
                                            .onStop(object : AnimationListener.Stop {
                                                override fun onStop() {
                                                    pageNumberBlock.hide()
                                                }
                                            })
                                            .fadeOut()
                                            .duration(300)
                                            .start()
                                }
                            }, 3000)
                        } else {
                            ViewAnimator
                                    .animate(pageNumberBlock)
                                    .onStart(object : AnimationListener.Start {
                                        override fun onStart() {
                                            // The view is made visible as the animation starts, so
                                            // the fade-in is actually seen.
                                            pageNumberBlock.show()
                                        }
                                    })
                                    .fadeIn()
                                    .duration(300)
                                    .onStop(object : AnimationListener.Stop {
                                        override fun onStop() {
                                            // The three-second countdown starts only after the 300
                                            // ms fade-in ends.
                                            val shownPage = page + 1
                                            Handler().postDelayed({
                                                if (shownPage == currentPageNumber) {
                                                    ViewAnimator
                                                            .animate(pageNumberBlock)
                                                            .onStop(object : AnimationListener.Stop {
                                                                override fun onStop() {
                                                                    pageNumberBlock.hide()
                                                                }
                                                            })
                                                            .fadeOut()
                                                            .duration(300)
                                                            .start()
                                                }
                                            }, 3000)
                                        }
                                    })
                                    .start()
                        }
                    }
                })
                .onPageScroll(object : OnPageScrollListener {
                    override fun onPageScrolled(page: Int, positionOffset: Float) {

                    }
                })
                .onError(object : OnErrorListener {
                    // This is for failures that stop the whole document from loading. The user
                    // sees only a short generic error toast, and the view stays empty.
                    override fun onError(t: Throwable) {
                        t.printStackTrace()
                        Toast.makeText(this@ViewPdfActivity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                    }
                })
                .onPageError(object : OnPageErrorListener {
                    // Errors on single pages are only logged, and the user gets no message.
                    override fun onPageError(page: Int, t: Throwable) {
                        t.printStackTrace()
                    }
                })
                .onRender(object : OnRenderListener {
                    override fun onInitiallyRendered(nbPages: Int) {

                    }
                })
                .onTap(object : OnTapListener {
                    // Shows or hides the action bar and the overlay together. The fade-in here
                    // schedules no fade-out, so the overlay stays until the next tap or page
                    // change.
                    override fun onTap(e: MotionEvent?): Boolean {
                        if (uiIsHidden) {
                            showSystemUI()
                            ViewAnimator
                                    .animate(pageNumberBlock)
                                    .onStart(object : AnimationListener.Start {
                                        override fun onStart() {
                                            pageNumberBlock.show()
                                        }
                                    })
                                    .fadeIn()
                                    .duration(300)
                                    .start()
                        } else {
                            hideSystemUI()
                            ViewAnimator
                                    .animate(pageNumberBlock)
                                    .onStop(object : AnimationListener.Stop {
                                        // Hiding the view waits for the fade-out to finish; hiding
                                        // it at once would cut the animation short.
                                        override fun onStop() {
                                            pageNumberBlock.hide()
                                        }
                                    })
                                    .fadeOut()
                                    .duration(300)
                                    .start()
                        }

                        return false
                    }
                })
                .enableAnnotationRendering(true)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .spacing(5)
                .linkHandler(DefaultLinkHandler(pdfView))
                .pageFitPolicy(FitPolicy.WIDTH)
                .load()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // This menu supplies the share and openWith items that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.menu_view_pdf, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // Hides the action bar.
    internal fun hideSystemUI() {
        // This relies on the toolbar set by setSupportActionBar in onCreate; the !! throws if no
        // action bar exists.
        supportActionBar!!.hide()
        uiIsHidden = true
    }

    // Shows the action bar again.
    internal fun showSystemUI() {
        // Clearing uiIsHidden here makes the next tap take the hide branch in onTap.
        supportActionBar!!.show()
        uiIsHidden = false
    }

}
