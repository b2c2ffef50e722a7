/*
 * Sets up the home screen: a toolbar, a three-page ViewPager kept in step with a TabLayout, and a
 * search field that animates in on every page but the first. On resume it may offer the rate-app
 * dialog and preload two interstitial ads, unless the day check says otherwise. Storage read and
 * write permissions are declared for the base activity, and once they are granted the pager is
 * told to refresh its pages.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.tabs.TabLayout
import com.pelveno.suite.app.image2pdfconverter.R.id as ViewIds
import com.pelveno.suite.app.image2pdfconverter.extensions.canShowRateAppDialog
import com.pelveno.suite.app.image2pdfconverter.extensions.createFragmentStatePagerAdapter
import com.pelveno.suite.app.image2pdfconverter.extensions.gone
import com.pelveno.suite.app.image2pdfconverter.extensions.quiet
import com.pelveno.suite.app.image2pdfconverter.extensions.show
import com.pelveno.suite.app.image2pdfconverter.extensions.showRateAppDialog
import com.pelveno.suite.app.image2pdfconverter.fragment.ImageSelectionFragment
import com.pelveno.suite.app.image2pdfconverter.fragment.PdfLibraryFragment
import com.pelveno.suite.app.image2pdfconverter.fragment.RecentFilesFragment
import com.pelveno.suite.app.image2pdfconverter.repository.ConversionInterstitialRepository
import com.pelveno.suite.app.image2pdfconverter.repository.DayRepository
import com.pelveno.suite.app.image2pdfconverter.repository.HomeInterstitialRepository

class MainActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupConfigAndLayout()
    }

    private fun setupConfigAndLayout() {
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        setupLayout()
        findViewById<LinearLayout>(ViewIds.compressPdfActionBlock).setOnClickListener {
            openCompressPdfApp()
        }
    }

    private fun setupLayout() {
        setupPagerAdapter()
        // The query field starts hidden because page 0, where the pager opens by default, never
        // shows it.
        val text = findViewById<EditText>(ViewIds.query)
        text.gone()
        // Extending TabLayoutOnPageChangeListener and calling super keeps the tab indicator
        // following swipes; the tab listener added below does the reverse, so tabs and pages stay
        // in step both ways.
        findViewById<ViewPager>(ViewIds.container).addOnPageChangeListener(
            object : TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(ViewIds.tabs)) {

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    when (position) {
                        0 -> {
                            // Already hidden means nothing to animate; otherwise bounceOut plays
                            // and hides the field when it stops, e.g. swiping from page 1 back to
                            // page 0.
                            if (text.visibility == View.GONE) return
                            ViewAnimator.animate(findViewById<View>(ViewIds.query))
                                .bounceOut()
                                .duration(500L)
                                .onStart {
                                    text.show()
                                }
                                .onStop {
                                    text.gone()
                                }
                                .start()
                        }
                        else -> {
                            // Moving between pages 1 and 2 keeps the field visible, so the
                            // bounce-in only plays when arriving from page 0.
                            if (text.visibility == View.VISIBLE) return
                            ViewAnimator
                                .animate(findViewById<View>(ViewIds.query))
                                .bounceIn()
                                .duration(500L)
                                .onStart {
                                    text.show()
                                }
                                .start()
                        }
                    }
                }

            }
        )
        findViewById<TabLayout>(ViewIds.tabs).addOnTabSelectedListener(
            TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(ViewIds.container))
        )
    }
    

    /**
     * The order of the factories sets the page order: image selection at 0, recent files at 1, PDF
     * library at 2.
     */
    private fun setupPagerAdapter() {
        val pager = findViewById<ViewPager>(ViewIds.container)
        pager.adapter = createFragmentStatePagerAdapter(
            { ImageSelectionFragment() },
            { RecentFilesFragment() },
            { PdfLibraryFragment() }
        )
    }


    private fun notifyPagerAdapter() {
        findViewById<ViewPager>(ViewIds.container).adapter?.notifyDataSetChanged()
    }
    

    /**
     * Checks canShowRateAppDialog again inside quiet and refreshes the pager before showing the
     * dialog.
     */
    private fun showRateDialog() = quiet {
        if (canShowRateAppDialog()) {
            notifyPagerAdapter()
            showRateAppDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        // When isSeventhDayOfWeek is true the rest is skipped, so neither the rate dialog nor any
        // interstitial load happens on that resume.
        if (DayRepository.isSeventhDayOfWeek()) return
        if (canShowRateAppDialog()) showRateDialog()
        // Each repository loads only while not already loaded, so repeated resumes do not start a
        // second load; the application context is passed rather than the activity.
        if (!ConversionInterstitialRepository.loaded()) {
            ConversionInterstitialRepository
                .of(applicationContext)
                .load()
        }
        if (!HomeInterstitialRepository.loaded()) {
            HomeInterstitialRepository
                .of(applicationContext)
                .load()
        }
    }

    override fun onAllPermissionsGranted() {
        findViewById<ViewPager>(ViewIds.container).adapter?.notifyDataSetChanged()
    }

    override fun permissions(): Array<String> {
        return arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}
