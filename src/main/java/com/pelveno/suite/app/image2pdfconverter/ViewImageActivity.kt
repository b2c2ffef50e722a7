/*
 * Shows a swipeable image viewer over the jpg, png and jpeg files that sit in the same folder as
 * the File passed in the launching intent. onCreate sets up the toolbar, an optional ad banner and
 * the convert button, then loadFiles lists the folder inside a background block and posts the
 * result to the UI thread, where setupView builds the pager and opens it on the passed file. Each
 * page is a ViewImageFragment that loads its image with Picasso, and tapping it calls toogleUi to
 * fade the app bar and convert button in or out. Share and convert both act on the file at the
 * pager's current position.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.ads.AdRequest
import com.pelveno.suite.app.image2pdfconverter.extensions.background
import com.pelveno.suite.app.image2pdfconverter.extensions.hide
import com.pelveno.suite.app.image2pdfconverter.extensions.isSeventhDayOfWeek
import com.pelveno.suite.app.image2pdfconverter.extensions.openConversionActivity
import com.pelveno.suite.app.image2pdfconverter.extensions.show
import com.pelveno.suite.app.image2pdfconverter.extensions.toUri
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_view_image.*
import java.io.File

class ViewImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view_image)
        title = getString(R.string.image_viewer)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The banner is requested only when isSeventhDayOfWeek returns false.
        if (!isSeventhDayOfWeek()) {
            showAdBanner()
        }

        loader!!.visibility = View.VISIBLE

        loadFiles()

        // Until setupView runs the pager has no SectionsPagerAdapter, so this check makes an early
        // click do nothing instead of failing the cast.
        convert!!.setOnClickListener {
            if (container!!.adapter is SectionsPagerAdapter) {
                openConversionActivity((container!!.adapter as SectionsPagerAdapter).itens[container!!.currentItem])
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_view_image, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.share -> {
                // Returning true consumes the tap without sharing while the pager is still empty.
                if (container!!.adapter !is SectionsPagerAdapter) {
                    return true
                }

                val sectionsPagerAdapter = (container!!.adapter as SectionsPagerAdapter)

                shareSingle(sectionsPagerAdapter.itens[container!!.currentItem].toUri())
                super.onOptionsItemSelected(item)
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun loadFiles() {

        background {

            // The intent must carry a File under FILE; if that extra is missing, this cast fails.
            val file = intent.getSerializableExtra(FILE) as File
            val path = file.parentFile

            val filesToShow = mutableListOf<File>()

            // Keeps visible, non-directory entries whose names end in jpg, png or jpeg in any
            // letter case, so "Photo.JPG" is kept and "notes.txt" is dropped. The pages follow the
            // order returned by listFiles, which java.io.File does not guarantee.
            for (file in path.listFiles().filter {
                        !it.isHidden
                        && !it.isDirectory
                        && (it.name.endsWith("jpg", ignoreCase = true)
                            || it.name.endsWith("png", ignoreCase = true)
                            || it.name.endsWith("jpeg", ignoreCase = true)
                    )
            }) {
                filesToShow.add(file)
            }

            // The views may only be touched on the main thread, so the list is handed back here.
            runOnUiThread {

                bgImageView.hide()
                progressBar.hide()

                // Here file is the intent's file again, because the loop variable with the same
                // name is scoped to the loop.
                setupView(filesToShow, file)
                toogleUi()
            }
        }
    }

    internal fun setupView(files: List<File>, current: File) {
        container!!.adapter = SectionsPagerAdapter(supportFragmentManager, files)

        // The title changes only when the selected page changes, so if the passed file is already
        // on page 0, the title stays as the image_viewer string.
        container!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int,
                                        positionOffset: Float,
                                        positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                title = (container!!.adapter as SectionsPagerAdapter).getPageTitle(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // indexOf compares Files by path. A result of -1, when the passed file was filtered out,
        // falls back to page 0.
        val index = files.indexOf(current)

        container!!.currentItem = if (index < 0) 0 else index
    }

    /**
     * The choice depends only on the app bar's visibility. Fading out sets INVISIBLE at the end,
     * so the layout keeps its space, and fading in sets VISIBLE at the start, so the fade can be
     * seen.
     */
    internal fun toogleUi() {

        if (appBarLayout!!.visibility == View.VISIBLE) {
            ViewAnimator.animate(appBarLayout, convert)
                    .fadeOut()
                    .onStop {
                        appBarLayout!!.visibility = View.INVISIBLE
                        convert!!.hide()
                    }
                    .duration(500)
                    .start()
        } else {
            ViewAnimator.animate(appBarLayout, convert)
                    .fadeIn()
                    .onStart {
                        appBarLayout!!.visibility = View.VISIBLE
                        convert!!.show()
                    }
                    .duration(500)
                    .start()
        }
    }

    private fun showAdBanner() {
        adView!!.loadAd(AdRequest.Builder().build())
    }

    inner class SectionsPagerAdapter(
            fm: FragmentManager,
            var itens: List<File>
    ) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return ViewImageFragment.newInstance(itens[position])
        }

        override fun getCount(): Int {
            return itens.size
        }

        /**
         * Titles are file names, for example "IMG_1.png".
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return itens[position].name
        }
    }

    class ViewImageFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val rootView = inflater.inflate(R.layout.fragment_view_image, container, false)

            val imageView = rootView.findViewById<PhotoView>(R.id.imageView)

            // The path comes from newInstance, so the fragment has to be created through it, or
            // arguments is null.
            val file = File(arguments!!.getString(FILE)!!)

            // centerInside scales the image to fit within 1080 by 1920 while keeping its aspect
            // ratio.
            Picasso.with(activity)
                    .load(file)
                    .resize(1080, 1920)
                    .centerInside()
                    .into(imageView)

            // This cast requires the fragment to be hosted by ViewImageActivity.
            imageView.setOnClickListener { (activity as ViewImageActivity).toogleUi() }

            return rootView
        }

        companion object {

            fun newInstance(item: File): ViewImageFragment {
                val fragment = ViewImageFragment()
                val bundle = Bundle()
                bundle.putString(FILE, item.absolutePath)
                fragment.arguments = bundle
                return fragment
            }
        }
    }

    companion object {

        /**
         * The same key names the intent extra and the fragment's path argument.
         */
        val FILE = "FILE"
    }
}
