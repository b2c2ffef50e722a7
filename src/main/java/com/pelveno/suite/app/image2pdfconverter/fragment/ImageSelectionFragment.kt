/*
 * Builds a list of image files that the user picks and starts their conversion to PDF. Images come
 * from a system gallery chooser, or from the in-app file browser if starting that chooser throws
 * ActivityNotFoundException. Gallery results are content URIs, so they are copied into temp files
 * in the cache directory on a background thread, while the browser returns File objects directly.
 * Both paths add to Backend.sharedInstance.imageSelection and then rebuild the grid adapter over
 * that list. The convert button passes the adapter's list to the naming activity, showing a loaded
 * interstitial first except on the day DayRepository reports, which also skips the bottom banner.
 */
package com.pelveno.suite.app.image2pdfconverter.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.pelveno.suite.app.image2pdfconverter.ConversionActivity
import com.pelveno.suite.app.image2pdfconverter.ConversionNameActivity
import com.pelveno.suite.app.image2pdfconverter.R
import com.pelveno.suite.app.image2pdfconverter.ViewFilesActivity
import com.pelveno.suite.app.image2pdfconverter.extensions.background
import com.pelveno.suite.app.image2pdfconverter.extensions.gone
import com.pelveno.suite.app.image2pdfconverter.extensions.hide
import com.pelveno.suite.app.image2pdfconverter.extensions.show
import com.pelveno.suite.app.image2pdfconverter.extensions.showImagePreview
import com.pelveno.suite.app.image2pdfconverter.extensions.ui
import com.pelveno.suite.app.image2pdfconverter.repository.AdRepository
import com.pelveno.suite.app.image2pdfconverter.repository.DayRepository
import com.pelveno.suite.app.image2pdfconverter.repository.HomeInterstitialRepository
import com.pelveno.suite.app.image2pdfconverter.util.CopyFile
import com.pelveno.suite.word2pdfconverter.backend.Backend
import java.io.File

class ImageSelectionFragment : BaseFragment() {

    /**
     * Set in onViewCreated, which runs after onCreateView, so setupLayout receives the view as a
     * parameter instead; updateImageListView checks isInitialized before using it.
     */
    lateinit var rootView: View

    /**
     * The two request codes tell onActivityResult which picker answered; the private setters leave
     * them writable only inside this class.
     */
    companion object {
        var REQUEST_CODE_SELECTION = 1000
            private set
        var REQUEST_CODE_GALLERY_SELECTION = 1001
            private set
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootView = view
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_image_selection, container, false)

        setupLayout(view)

        // The same day check skips the interstitial in the convert listener, so on that day no ads
        // are loaded or shown here.
        if (!DayRepository.isSeventhDayOfWeek()) {
            loadBottomBannerAd(view)
        }

        return view
    }

    private fun setupLayout(rootView: View) {
        val recyclerView = rootView.findViewById<RecyclerView>(org.puremm.image2pdf.gp.R.id.recyclerView)
        val empty = rootView.findViewById<View>(R.id.emptyMessage)
        val add = rootView.findViewById<View>(R.id.add)
        val convert = rootView.findViewById<View>(org.puremm.image2pdf.gp.R.id.convert)

        val manager = GridLayoutManager(activity!!, 2)
        recyclerView.layoutManager = manager
        recyclerView.adapter = ItemAdapter(Backend.sharedInstance.imageSelection)

        if (Backend.sharedInstance.imageSelection.isEmpty()) {
            empty.show()
            recyclerView.gone()
        } else {
            empty.gone()
            recyclerView.show()
        }

        // With a non-empty selection the convert button appears only through showConvertButton's
        // animation, and the empty message, already gone, is also hidden; with an empty selection
        // the button starts hidden.
        if (Backend.sharedInstance.imageSelection.isNotEmpty()) {
            showConvertButton(rootView)
            empty.hide()
        } else {
            convert.hide()
        }

        empty.setOnClickListener {
            openItemSelection()
        }

        add.setOnClickListener {
            openItemSelection()
        }
        // When an interstitial is loaded, conversion starts only from onAdClosed, so the user
        // proceeds by closing the ad; if none is loaded, conversion opens at once.
        convert.setOnClickListener {
            if (DayRepository.isSeventhDayOfWeek()) {
                openConversionActivity()
                return@setOnClickListener
            }

            if (HomeInterstitialRepository.loaded()) {
                HomeInterstitialRepository.show(object : AdListener() {
                    override fun onAdClosed() {
                        openConversionActivity()
                    }
                })
            } else {
                openConversionActivity()
            }
        }
    }

    private fun openConversionActivity() {
        val intent = Intent(activity, ConversionNameActivity::class.java)
        // Copies the adapter's list into an ArrayList, which is Serializable, so it can travel as
        // an intent extra.
        val extra = ArrayList(selectedFiles())
        intent.putExtra(ConversionActivity.ARG_SOURCE, extra)
        startActivity(intent)
    }

    private fun showConvertButton(rootView: View) {
        val fab = rootView.findViewById<View>(org.puremm.image2pdf.gp.R.id.convert)

        // A hidden button becomes visible as the 500 ms bounce-in starts, so it does not flash in
        // before the animation.
        ViewAnimator
                .animate(fab)
                .bounceIn()
                .duration(500)
                .onStart { fab.visibility = View.VISIBLE }
                .start()
    }

    private fun openItemSelection() {
        try {
            openGalleryApp()
        } catch (e: ActivityNotFoundException) {
            openInternalExplorer()
        }
    }

    private fun openInternalExplorer() {
        val intent = Intent(activity!!, ViewFilesActivity::class.java)
        // The browser starts at the external storage root, allows multiple picks and lists only
        // files ending in jpg, png or jpeg.
        intent.putExtra(ViewFilesActivity.ARG_DIRETORIO, Environment.getExternalStorageDirectory().absolutePath)
        intent.putExtra(ViewFilesActivity.ARG_MODE, ViewFilesActivity.MODE_SELECTION_MULTIPLE)
        intent.putExtra(ViewFilesActivity.ARG_EXTENSIONS, arrayListOf("jpg", "png", "jpeg"))
        startActivityForResult(intent, REQUEST_CODE_SELECTION)
    }

    private fun openGalleryApp() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // With multiple picks allowed, several images come back in clipData and a single one in
        // data.data; onActivityResult handles both shapes.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(
            Intent.createChooser(intent, getString(R.string.image_selection)),
            REQUEST_CODE_GALLERY_SELECTION
        )
    }

    private fun selectedFiles(): List<File> {
        // Needs the fragment's view to exist; view!! throws if it has been destroyed.
        val recycler = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        return (recycler.adapter as ItemAdapter).itens
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SELECTION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Expects the browser's FILES extra to hold an ArrayList of File.
                @Suppress("UNCHECKED_CAST") val selectedItem = data.getSerializableExtra(ViewFilesActivity.FILES) as ArrayList<File>
                Backend.sharedInstance.imageSelection.addAll(selectedItem)
                updateImageListView()
            }
        } else if (requestCode == REQUEST_CODE_GALLERY_SELECTION) {
            // Copying runs off the main thread because image streams can be large; only the list
            // changes are posted back.
            background {
                // Multiple picks: every item is copied before one ui post adds them all, so the
                // grid updates once per result.
                if (data?.clipData != null && data.clipData!!.itemCount > 0) {
                    val files = ArrayList<File>()
                    for (i in 0 until data.clipData!!.itemCount) {
                        val item = data.clipData!!.getItemAt(i)
                        // use closes the input stream even if the copy throws.
                        activity!!.contentResolver.openInputStream(item.uri).use { inputStream ->
                            val tmpDir: File = activity!!.cacheDir
                            // Each copy gets a unique name from createTempFile, built from the
                            // "tmp" prefix, a random part and the "image" suffix, so repeated
                            // picks never overwrite each other.
                            val tempFile = File.createTempFile("tmp", "image", tmpDir)
                            tempFile.outputStream().use {
                                CopyFile.copyLarge(inputStream, it)
                            }
                            files.add(tempFile)
                        }
                    }

                    // The grid reads the selection on the main thread, so it changes there.
                    ui {
                        Backend.sharedInstance.imageSelection.addAll(files)
                        updateImageListView()
                    }
                } else {
                    try {
                        // Single pick from data.data; any failure in opening or copying is printed
                        // and leaves the selection unchanged.
                        activity?.contentResolver?.openInputStream(data?.data)?.use { inputStream ->
                            val tmpDir: File = activity!!.cacheDir
                            val tempFile = File.createTempFile("tmp", "image", tmpDir)
                            tempFile.outputStream().use {
                                CopyFile.copyLarge(inputStream, it)
                            }
                            ui {
                                Backend.sharedInstance.imageSelection.add(tempFile)
                                updateImageListView()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun updateImageListView() {
        // Returns without updating the grid if no view was ever created; the selection list has
        // already been changed by the caller.
        if (!::rootView.isInitialized) return

        ui {
            val recyclerView = rootView.findViewById<RecyclerView>(org.puremm.image2pdf.gp.R.id.recyclerView)
            // A new adapter is set rather than notifying the old one, so the grid always reflects
            // the current contents of imageSelection.
            recyclerView.adapter = ItemAdapter(Backend.sharedInstance.imageSelection)

            val empty = rootView.findViewById<View>(R.id.emptyMessage)
            val convert = rootView.findViewById<View>(org.puremm.image2pdf.gp.R.id.convert)

            if (Backend.sharedInstance.imageSelection.isNotEmpty()) {
                showConvertButton(rootView)
                empty.hide()
                recyclerView.show()
            } else {
                convert.hide()
                recyclerView.gone()
            }
        }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView = itemView.findViewById<ImageView>(R.id.imageView)
        val remove = itemView.findViewById<View>(R.id.remove)
    }

    /**
     * itens is the list the grid shows and the list that remove clicks change; selectedFiles reads
     * it back for conversion.
     */
    inner class ItemAdapter(val itens: ArrayList<File>) : RecyclerView.Adapter<ItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.convert_image_view_grid_item, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = itens[position]
            showImagePreview(item, holder.imageView)
            holder.remove.setOnClickListener {
                try {
                    // Removes the first element equal to this File, then redraws every cell, since
                    // positions after it shift.
                    itens.remove(item)
                    notifyDataSetChanged()

                    // Views are found through the hosting activity rather than rootView; if the
                    // item's context is not an Activity the cast throws and the catch below prints
                    // it.
                    val activity: Activity = holder.imageView.context as Activity
                    if (itens.isEmpty()) {
                        val empty = activity.findViewById<View>(R.id.emptyMessage)
                        empty.show()

                        // When the last image is removed, the button bounces out over 500 ms and
                        // becomes INVISIBLE only once the animation stops.
                        val fab = activity.findViewById<View>(org.puremm.image2pdf.gp.R.id.convert)
                        ViewAnimator
                            .animate(fab)
                            .bounceOut()
                            .duration(500)
                            .onStop { fab.visibility = View.INVISIBLE }
                            .start()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return itens.size
        }
    }

    /*  ---------------------------------------------  |
     *  |               ADS SECTION                   |
     *  ---------------------------------------------  */

    private fun loadBottomBannerAd(rootView: View) {
        // The banner goes into the bottomAdViewContainer frame, using the unit id from the
        // home_bottom_banner string.
        val adContainer: FrameLayout = rootView.findViewById(R.id.bottomAdViewContainer)
        val adUnitId = getString(R.string.home_bottom_banner)
        loadBannerAd(adContainer, adUnitId)
    }

    private fun loadBannerAd(adViewContainer: FrameLayout, adUnitId: String) {
        // Runs only while the fragment is attached, because AdView needs the activity as its
        // context.
        activity?.let {
            val adView = AdView(it)
            adView.adUnitId = adUnitId
            adViewContainer.addView(adView)

            val adRequest = AdRequest.Builder()
            // Each device from AdRepository is registered on the request, so those devices receive
            // test ads.
            for (testDevice in AdRepository.getTestDevices()) {
                adRequest.addTestDevice(testDevice)
            }

            // The ad size and unit id must be set before loadAd, which is why the request is built
            // first and loaded last.
            adView.adSize = getAdSize()
            adView.loadAd(adRequest.build())
        }
    }
}
