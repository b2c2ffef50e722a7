/*
 * Shows a searchable list of recently converted PDF files and places banner and interstitial ads
 * around it. onCreateView inflates the layout, hooks a TextWatcher onto the activity's search
 * field, gives the list an empty adapter and runs a first search; later text changes and each
 * resume search again. search hands the current query to Backend with three callbacks: the start
 * one clears the list and shows the spinner, the batch one merges new files into the adapter
 * without duplicates and sorts them by name, and the complete one hides the spinner and shows the
 * no-results text if the list is still empty. Ads are skipped when DayRepository reports the
 * seventh day of the week.
 */
package com.pelveno.suite.app.image2pdfconverter.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.pelveno.suite.app.image2pdfconverter.R
import com.pelveno.suite.app.image2pdfconverter.extensions.abbreviateName
import com.pelveno.suite.app.image2pdfconverter.extensions.gone
import com.pelveno.suite.app.image2pdfconverter.extensions.openPdfFile
import com.pelveno.suite.app.image2pdfconverter.extensions.parentPathHumanFriendlyRepresentation
import com.pelveno.suite.app.image2pdfconverter.extensions.readableFileFize
import com.pelveno.suite.app.image2pdfconverter.extensions.readableLastModified
import com.pelveno.suite.app.image2pdfconverter.extensions.show
import com.pelveno.suite.app.image2pdfconverter.extensions.showPdfPreview
import com.pelveno.suite.app.image2pdfconverter.repository.AdRepository
import com.pelveno.suite.app.image2pdfconverter.repository.DayRepository
import com.pelveno.suite.app.image2pdfconverter.repository.ViewPdfInterstitialRepository
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.pelveno.suite.word2pdfconverter.backend.PdfFile

class RecentFilesFragment: BaseFragment() {

    /**
     * Kept so onDestroyView can detach the same watcher instance; it stays null until
     * setupSearchBar runs.
     */
    private var textChangedListener: TextWatcher? = null

    override fun onResume() {
        super.onResume()
        // Needs the view built by onCreateView; searching again here refreshes the list whenever
        // the fragment comes back to the foreground.
        val view = view!!
        search(view)
        // Ads are skipped entirely on the seventh day of the week
        if (DayRepository.isSeventhDayOfWeek()) {
            return
        }
        // The interstitial is loaded only once and then reused; it is built with the application
        // context rather than the activity.
        if (!ViewPdfInterstitialRepository.loaded()) {
            val context = activity!!.applicationContext
            ViewPdfInterstitialRepository.of(context).load()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = setupLayout(inflater, container)
        search(view)
        // The bottom banner is requested once each time the view is created, not on every resume.
        if (DayRepository.isSeventhDayOfWeek().not()) {
            loadBottomBannerAd(view)
        }
        return view
    }

    private fun loadBottomBannerAd(rootView: View) {
        val adContainerLayout = rootView.findViewById<FrameLayout>(R.id.bottomAdViewContainer)
        val adUnitId = getString(R.string.recent_files_bottom_banner)
        loadBannerAd(adContainerLayout, adUnitId)
    }

    /**
     * Evaluates to null and loads nothing if the fragment has no activity. The AdView goes into
     * the container before the request is built, and every test device from AdRepository is
     * registered on the builder.
     */
    private fun loadBannerAd(adViewContainer: FrameLayout, adUnitId: String) = activity?.let {
        val adView = AdView(it)
        adView.adUnitId = adUnitId
        adViewContainer.addView(adView)
        val adRequestBuilder = AdRequest.Builder()
        AdRepository.getTestDevices().forEach { testDevice ->
            adRequestBuilder.addTestDevice(testDevice)
        }
        val adRequest = adRequestBuilder.build()
        adView.adSize = getAdSize()
        adView.loadAd(adRequest)
    }

    private fun setupLayout(inflater: LayoutInflater, container: ViewGroup?): View {
        val root = inflater.inflate(R.layout.fragment_recent_files, container, false)
        setupSearchBar(root)
        setupPdfListView(root)
        return root
    }

    private fun removeTextChangedListenerFromSearchBar() {
        // Does nothing if no watcher was ever set.
        textChangedListener?.also { l -> getSearchBar().removeTextChangedListener(l) }
    }

    private fun setupPdfListView(rootView: View) {
        val recyclerView = rootView.findViewById<RecyclerView>(org.puremm.image2pdf.gp.R.id.recyclerView)
        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        // The adapter starts empty; only the search callbacks fill it.
        val itens = arrayListOf<PdfFile>()
        val adapter = PdfFileAdapter(itens)
        recyclerView.adapter = adapter
    }

    private fun setupSearchBar(rootView: View) {
        // The watcher keeps this root view, so searches it triggers update this view's list until
        // it is removed.
        textChangedListener = createTextWatcherForSearchBar(rootView)
        getSearchBar().addTextChangedListener(textChangedListener)
    }

    private fun createTextWatcherForSearchBar(rootView: View) = object: TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Each change runs a new backend search using the full current text, not just the
            // changed characters.
            search(rootView)
        }
        override fun afterTextChanged(s: Editable) { }
    }

    /**
     * Looks in the activity's view hierarchy, not the fragment's, and throws if the fragment is
     * not attached to an activity.
     */
    private fun getSearchBar(): EditText = activity!!.findViewById<EditText>(R.id.query)

    /**
     * The watcher sits on the activity's EditText and would keep calling search with this
     * fragment's old root view, so it is removed with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        removeTextChangedListenerFromSearchBar()
    }

    private fun search(rootView: View) {
        val query = getSearchBar().text.toString()
        Backend.sharedInstance.searchRecentConvertedPdfFiles(
            query,
            { handleSearchStart(rootView) },
            { handleSearchComplete(rootView) },
            { handleNewFiles(it, rootView) }
        )
    }

    private fun handleSearchStart(rootView: View) {
        clearPdfRecyclerViewAdapter(rootView)
        getProgressBar(rootView).show()
        getNoResultsView(rootView).gone()
    }

    private fun handleSearchComplete(rootView: View) {
        getProgressBar(rootView).gone()
        val recyclerView = getPdfRecyclerView(rootView)
        val noResultsView = getNoResultsView(rootView)
        val adapter = recyclerView.adapter as PdfFileAdapter
        // The start callback emptied this list, so it is empty here only if no batch added a file
        // during this search.
        if (adapter.itens.isEmpty()) {
            noResultsView.show()
        }
    }

    /**
     * Works on a copy and then swaps it in. Example: the list holds b.pdf and c.pdf and the batch
     * brings a.pdf and c.pdf; contains, using PdfFile equality, drops c.pdf, the merge gives b, c,
     * a, and sorting by file name gives a, b, c.
     */
    private fun handleNewFiles(files: List<PdfFile>, rootView: View) {
        val recyclerView = getPdfRecyclerView(rootView)
        val adapter = recyclerView.adapter as PdfFileAdapter
        val itens = ArrayList(adapter.itens)
        val diff = files.filterNot {
            itens.contains(it)
        }
        itens.addAll(diff)
        if (itens.size > 1) {
            itens.sortBy { it.file.name }
        }
        // The whole list is replaced and redrawn, so rows do not animate individually.
        adapter.itens = itens
        adapter.notifyDataSetChanged()
    }

    private fun clearPdfRecyclerViewAdapter(rootView: View) {
        val adapter = getPdfRecyclerView(rootView).adapter as PdfFileAdapter
        // Empties the list in place and redraws; handleSearchComplete checks this same list to
        // decide whether to show the no-results view.
        adapter.itens.clear()
        adapter.notifyDataSetChanged()
    }

    private fun getNoResultsView(rootView: View): View = rootView.findViewById<TextView>(R.id.noResults)

    private fun getPdfRecyclerView(rootView: View): RecyclerView =
        rootView.findViewById<RecyclerView>(org.puremm.image2pdf.gp.R.id.recyclerView)

    private fun getProgressBar(rootView: View): ProgressBar =
        rootView.findViewById<ProgressBar>(org.puremm.image2pdf.gp.R.id.progressBar)

    /**
     * The fragment reads, clears and replaces itens directly and then calls notifyDataSetChanged
     * itself; the adapter never changes the list.
     */
    class PdfFileAdapter(var itens: ArrayList<PdfFile>): RecyclerView.Adapter<PdfFileAdapter.ViewHolder>() {

        // Finds the row's child views once when the row is inflated, so binding does no lookups.
        class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
            var name: TextView
            var filePath: TextView
            var updatedAt: TextView
            var fileSize: TextView
            var contentView: View
            var imageView: ImageView

            init {
                name = v.findViewById(R.id.name)
                filePath = v.findViewById(R.id.fileLocation)
                updatedAt = v.findViewById(R.id.updatedAt)
                fileSize = v.findViewById(R.id.fileSize)
                contentView = v
                imageView = v.findViewById(org.puremm.image2pdf.gp.R.id.image)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.pdffile_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = itens[position]
            val file = item.file
            holder.name.text = file.abbreviateName(25)
            holder.imageView.showPdfPreview(file)
            // One listener is shared by the row, the name and the preview image; the cast needs
            // the row to have been inflated with an AppCompatActivity as its context.
            val openFile = object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val activity = holder.contentView.context as AppCompatActivity
                    activity.openPdfFile(file)
                }
            }
            holder.name.text = file.name
            holder.filePath.text = file.parentPathHumanFriendlyRepresentation()
            holder.fileSize.text = file.readableFileFize()
            holder.updatedAt.text = file.readableLastModified()
            holder.contentView.setOnClickListener(openFile)
            holder.name.setOnClickListener(openFile)
            holder.imageView.setOnClickListener(openFile)
        }

        // Reads the current list, so it is only accurate once notifyDataSetChanged has run after
        // the list changes.
        override fun getItemCount() = itens.size

    }

}
