/*
 * Lists the PDF files found under external storage and filters them with the search box that lives
 * in the host activity. onCreateView builds the list with an empty PdfFileAdapter, attaches a
 * TextWatcher to the activity's query field, then starts a search. Each search hands a
 * PdfFilesSearchTask to Backend.sharedInstance. Its callbacks clear the adapter on start, merge
 * each batch of results into the adapter's sorted list, and show the no-results view on completion
 * if nothing arrived. The stored watcher must be removed in onDestroyView, and banner and
 * interstitial ads are skipped whenever DayRepository.isSeventhDayOfWeek() is true.
 */
package com.pelveno.suite.app.image2pdfconverter.fragment

import android.os.Bundle
import android.os.Environment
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
import com.pelveno.suite.app.image2pdfconverter.backend.pdf.PdfFilesSearchTask
import com.pelveno.suite.app.image2pdfconverter.extensions.abbreviateName
import com.pelveno.suite.app.image2pdfconverter.extensions.gone
import com.pelveno.suite.app.image2pdfconverter.extensions.show
import com.pelveno.suite.app.image2pdfconverter.extensions.showPdfPreview
import com.pelveno.suite.app.image2pdfconverter.extensions.openPdfFile
import com.pelveno.suite.app.image2pdfconverter.extensions.parentPathHumanFriendlyRepresentation
import com.pelveno.suite.app.image2pdfconverter.extensions.readableFileFize
import com.pelveno.suite.app.image2pdfconverter.extensions.readableLastModified
import com.pelveno.suite.app.image2pdfconverter.repository.AdRepository
import com.pelveno.suite.app.image2pdfconverter.repository.DayRepository
import com.pelveno.suite.app.image2pdfconverter.repository.ViewPdfInterstitialRepository
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.pelveno.suite.word2pdfconverter.backend.PdfFile

class PdfLibraryFragment : BaseFragment() {

    /**
     * Runs the search again each time the fragment returns to the foreground, so the list matches
     * the search box's current text. It relies on the view that onCreateView already built, then
     * preloads the PDF-view interstitial.
     */
    override fun onResume() {
        super.onResume()
        val rootView = view!!
        search(rootView, acceptOnlyCacheIfExists = true)

        // The early return only skips the interstitial preload, because the search above has
        // already been started.
        if (DayRepository.isSeventhDayOfWeek()) {
            return
        }

        // Loading only when nothing is loaded yet avoids a second ad request on every resume.
        if (!ViewPdfInterstitialRepository.loaded()) {
            ViewPdfInterstitialRepository.of(activity!!.applicationContext).load()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
        // setupLayout must run before search, because every search callback casts the
        // RecyclerView's adapter to PdfFileAdapter, and setupPdfListView is what installs it.
        val rootView = setupLayout(inflater, container)
        search(rootView, acceptOnlyCacheIfExists = true)

        // On the seventh day the banner container is left empty.
        if (!DayRepository.isSeventhDayOfWeek()) {
            loadBottomBannerAd(rootView)
        }

        return rootView
    }

    private fun loadBottomBannerAd(rootView: View) {
        val bottomAdViewContainer: FrameLayout = rootView.findViewById(R.id.bottomAdViewContainer)
        val adUnitId = getString(R.string.pdf_library_bottom_banner)
        loadBannerAd(bottomAdViewContainer, adUnitId)
    }



    /**
     * The suppression covers addTestDevice; the AdView is created only while the fragment is
     * attached to an activity, and each device id from AdRepository is registered before the
     * request is built.
     */
    @Suppress("DEPRECATION")
    private fun loadBannerAd(adViewContainer: FrameLayout, adUnitId: String) {
        activity?.let {
            val adView = AdView(it)
            adView.adUnitId = adUnitId
            adViewContainer.addView(adView)
            val adRequestBuilder = AdRequest.Builder()
            AdRepository.getTestDevices().forEach {adRequestBuilder.addTestDevice(it)}
            val adRequest = adRequestBuilder.build()
            adView.setAdSize(adSize)
            adView.loadAd(adRequest)
        }
    }


    private fun setupLayout(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.fragment_recent_files, container, false)
        setupSearchBar(rootView)
        setupPdfListView(rootView)
        return rootView
    }

    private fun removeTextChangedListenerFromSearchBar() {
        // Nothing to detach if setupSearchBar never ran.
        val textChangedListener = this.textChangedListener
                ?:return

        getSearchBar().removeTextChangedListener(textChangedListener)
    }

    private fun setupPdfListView(rootView: View) {
        val pdfRecyclerView: RecyclerView = rootView.findViewById(org.puremm.image2pdf.gp.R.id.recyclerView)
        val layoutManager = LinearLayoutManager(activity)
        pdfRecyclerView.layoutManager = layoutManager
        // The list starts empty; handleNewFiles later replaces it with a merged copy rather than
        // growing this one.
        val items = ArrayList<PdfFile>()
        val adapter = PdfFileAdapter(items)
        pdfRecyclerView.adapter = adapter
    }

    /**
     * Kept so onDestroyView can detach it; otherwise the activity's search bar would keep running
     * searches against this fragment's destroyed view.
     */
    private var textChangedListener: TextWatcher? = null

    /**
     * The search field belongs to the activity rather than this layout, so the watcher would
     * outlive this view unless the field stored here is used to remove it.
     */
    private fun setupSearchBar(rootView: View) {
        val textChangedListener = createTextWatcherForSearchBar(rootView)
        this.textChangedListener = textChangedListener
        getSearchBar().addTextChangedListener(textChangedListener)
    }

    private fun createTextWatcherForSearchBar(rootView: View): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every edit starts a fresh search with acceptOnlyCacheIfExists false, whereas
                // view creation and resume pass true.
                search(rootView, acceptOnlyCacheIfExists = false)
            }
        }
    }

    /**
     * Looked up on each call, which requires the fragment to be attached to its activity.
     */
    private fun getSearchBar(): EditText = activity!!.findViewById(R.id.query)

    override fun onDestroyView() {
        super.onDestroyView()
        removeTextChangedListenerFromSearchBar()
    }

    private fun search(rootView: View, acceptOnlyCacheIfExists : Boolean) {
        // The query is read from the search box at call time, so a search started by resume picks
        // up whatever text is already typed.
        val query = getSearchBar().text.toString()

        val task = PdfFilesSearchTask()
        task.query = query
        task.root = Environment.getExternalStorageDirectory()

        task.onStart = {
            handleSearchStart(rootView)
        }

        task.onComplete = {
            handleSearchComplete(rootView)
        }

        task.onResult = { files ->
            handleNewFiles(files, rootView)
        }
        // The flag is only passed through to the task; its effect is decided by the backend.
        task.acceptWholeCachedResults = acceptOnlyCacheIfExists
        Backend.sharedInstance.searchPdfFiles(task)
    }

    private fun handleSearchStart(rootView: View) {
        // Clearing first keeps a new query's results from merging with the previous query's list.
        clearPdfRecyclerViewAdapter(rootView)
        getProgressBar(rootView).show()
        getNoResultsView(rootView).gone()
    }

    private fun handleSearchComplete(rootView: View) {
        getProgressBar(rootView).gone()
        val pdfRecyclerView = getPdfRecyclerView(rootView)
        val noResultsView = getNoResultsView(rootView)
        val adapter = pdfRecyclerView.adapter as PdfFileAdapter
        // The no-results view appears only if no batch reached the adapter before completion.
        if (adapter.itens.isEmpty()) {
            noResultsView.show()
        }
    }

    /**
     * Merges one batch of results into the adapter. It copies the current list, appends files not
     * already present (as judged by PdfFile equality), then sorts by file name. For example, if
     * the list holds [b.pdf] and the batch is [a.pdf, b.pdf], only a.pdf is new, giving [b.pdf,
     * a.pdf], which is sorted to [a.pdf, b.pdf].
     */
    private fun handleNewFiles(files: List<PdfFile>, rootView: View) {
        val pdfRecyclerView = getPdfRecyclerView(rootView)
        val adapter = pdfRecyclerView.adapter as PdfFileAdapter
        val currentOnes = ArrayList(adapter.itens)
        val newOnes = files.filter { !currentOnes.contains(it) }

        newOnes.forEach {
            currentOnes.add(it)
        }

        // A list of zero or one item is already in order, so the sort is skipped.
        if (currentOnes.size > 1) {
            currentOnes.sortBy { it.file.name }
        }

        // A new list is assigned rather than mutating the old one; clearPdfRecyclerViewAdapter
        // then empties this new list in place.
        adapter.itens = currentOnes
        adapter.notifyDataSetChanged()
    }

    /**
     * Empties the adapter's list in place so a new search does not merge into the previous query's
     * results, and redraws the view.
     */
    private fun clearPdfRecyclerViewAdapter(rootView: View) {
        val pdfRecyclerView = getPdfRecyclerView(rootView)
        val adapter = pdfRecyclerView.adapter as PdfFileAdapter
        adapter.itens.clear()
        adapter.notifyDataSetChanged()
    }

    private fun getNoResultsView(rootView: View) = rootView.findViewById<View>(R.id.noResults)

    private fun getPdfRecyclerView(rootView: View) = rootView.findViewById<RecyclerView>(org.puremm.image2pdf.gp.R.id.recyclerView)

    private fun getProgressBar(rootView: View) = rootView.findViewById<ProgressBar>(org.puremm.image2pdf.gp.R.id.progressBar)


    /**
     * Holds the list that the search callbacks replace or clear, and binds each PdfFile into a
     * row.
     */
    class PdfFileAdapter(var itens: ArrayList<PdfFile>) : RecyclerView.Adapter<PdfFileAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return itens.count()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.pdffile_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val pdfFile = itens[position]

            holder.name.text = pdfFile.file.abbreviateName(25)
            holder.imageView.showPdfPreview(pdfFile.file)

            // Clicking the row, the name or the thumbnail opens the same file. The cast requires
            // the row to have been inflated from an AppCompatActivity context.
            val onclickListener = object : View.OnClickListener{
                override fun onClick(view: View?) {
                    val context = holder.contentView.context as AppCompatActivity
                    context.openPdfFile(pdfFile.file)
                }
            }

            holder.name.text = pdfFile.file.name
            holder.filePath.text = pdfFile.file.parentPathHumanFriendlyRepresentation()
            holder.fileSize.text = pdfFile.file.readableFileFize()
            holder.updatedAt.text = pdfFile.file.readableLastModified()

            holder.contentView.setOnClickListener(onclickListener)
            holder.name.setOnClickListener(onclickListener)
            holder.imageView.setOnClickListener(onclickListener)
        }

        // Looks up the row's child views once per holder, so binding does not repeat findViewById
        // calls.
        class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var name: TextView = v.findViewById(R.id.name)
            var filePath: TextView = v.findViewById(R.id.fileLocation)
            var updatedAt: TextView = v.findViewById(R.id.updatedAt)
            var fileSize: TextView = v.findViewById(R.id.fileSize)
            var contentView: View = v
            var imageView: ImageView = v.findViewById(org.puremm.image2pdf.gp.R.id.image)
        }
    }
}
