/*
 * Lists one directory, named by an intent extra, as a two-column grid that can be searched and
 * whose items can be selected, shared, renamed or deleted; in either selection mode it instead
 * hands the chosen files back to its caller. Listing goes through loadFiles, which runs
 * doLoadFiles inside the background extension; doLoadFiles filters by hidden flag, query and
 * extensions, sorts, and installs a fresh ItemAdapter on the UI thread. Selection lives in that
 * adapter as positions into adapter.itens, and the per-item menu finds its position in the
 * RecyclerView's tag. A long press opens an action mode that later taps extend, and ending the
 * mode clears the adapter's selection.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.ActionMode
import android.view.ContextMenu
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelveno.suite.app.image2pdfconverter.adapter.ItemAdapter
import com.pelveno.suite.app.image2pdfconverter.extensions.background
import com.pelveno.suite.app.image2pdfconverter.extensions.gone
import com.pelveno.suite.app.image2pdfconverter.extensions.isPdf
import com.pelveno.suite.app.image2pdfconverter.extensions.isSeventhDayOfWeek
import com.pelveno.suite.app.image2pdfconverter.util.ActionListener
import java.io.File
import java.util.Collections

@Suppress("unchecked_cast", "DEPRECATION", "PackageName", "unused")
open class ViewFilesActivity : BaseActivity(), RecyclerView.OnItemTouchListener,
    View.OnClickListener, ActionMode.Callback {


    /**
     * Starts as the public Documents directory and is replaced by the intent's directory on each
     * doLoadFiles; new folders are created under it and the window title is built from it.
     */
    private lateinit var rootDirectory:File
    /**
     * While false, doLoadFiles skips every entry whose isHidden is true.
     */
    private var showHiddenFiles :Boolean = false
    /**
     * Set only outside selection modes, in the same branch that registers this class as touch
     * listener, so onInterceptTouchEvent never reads it unset.
     */
    lateinit var gestureDetector: GestureDetectorCompat
    /**
     * Non-null while the multi-select action mode runs; taps toggle selection only while it is
     * set, and long presses open a new mode only while it is null.
     */
    var actionMode:ActionMode? = null
    // Directories first, then by name
    private val fileComparator = Comparator<File> { f1, f2 ->
        var result:Int = f2.isDirectory.compareTo(f1.isDirectory)
        // Names compare with String.compareTo, which is case sensitive, so "Zeta.pdf" sorts before
        // "alpha.pdf".
        if(result == 0) {
            result = f1.name.compareTo(f2.name)
        }
        result
    }
    /**
     * Search text from the SearchView; doLoadFiles keeps only names that contain it, ignoring
     * case.
     */
    private var query = ""
    /**
     * Passed to every ItemAdapter made here; when the adapter calls it, the platform context menu
     * opens and onCreateContextMenuListener fills it.
     */
    private val contextMenuListener = object : ActionListener<View> {
        override fun handle(view: View) {
            openContextMenu(view)
        }
    }
    /**
     * The RecyclerView's tag must hold the item position as text before the menu opens; a null tag
     * throws on the !! and non-numeric text throws in toInt.
     */
    private val onCreateContextMenuListener = object : View.OnCreateContextMenuListener {
        override fun onCreateContextMenu(menu: ContextMenu?, view: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
            menuInflater.inflate(R.menu.context_menu_file, menu!!)
            val tag = findViewById<RecyclerView>(R.id.recyclerView).tag
            val selPos = tag!!.toString().toInt()
            val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as ItemAdapter
            val item = adapter.itens[selPos]
            // Share and print make no sense for folders, so they go.
            if(item.isDirectory) {
                menu.removeItem(R.id.share)
                menu.removeItem(R.id.print)
            }
            // In selection modes the menu keeps only items other than share, delete, print and
            // rename.
            if(modeSelection()) {
                menu.removeItem(R.id.share)
                menu.removeItem(R.id.delete)
                menu.removeItem(R.id.print)
                menu.removeItem(R.id.rename)
            }
            // Print stays only for files that pass isPdf, and only outside selection modes.
            if(item.isFile() && !item.isPdf()) {
                menu.removeItem(R.id.print)
            }
        }
    }

    private val gestureEventListener = object : GestureDetector.SimpleOnGestureListener() {
        // findChildViewUnder gives null for a tap between items, and onClick returns at once for
        // null.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val child = findViewById<RecyclerView>(R.id.recyclerView).findChildViewUnder(e.x, e.y)
            onClick(child)
            return super.onSingleTapConfirmed(e)
        }

        override fun onLongPress(e: MotionEvent?) {
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            // A press beside every item selects nothing.
            val child = recyclerView.findChildViewUnder(e!!.x, e.y) ?: return
            // A second long press during an open mode is ignored rather than starting another
            // mode.
            if(actionMode != null)
                return
            // startActionMode calls onCreateActionMode, which also sets actionMode, so
            // myToggleSelection below finds it non-null.
            actionMode = startActionMode(this@ViewFilesActivity)
            val idx = findViewById<RecyclerView>(R.id.recyclerView).getChildPosition(child)
            myToggleSelection(idx)
            super.onLongPress(e)
        }
    }
    /**
     * Name suffixes from ARG_EXTENSIONS; while empty, doLoadFiles keeps every file.
     */
    private var extensions = arrayListOf<String>()

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }

    /**
     * Every touch goes to the gesture detector, but false is returned so the RecyclerView still
     * scrolls and its children still get the events.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(e)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this order is required.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        setContentView(R.layout.activity_view_files)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val recyclerView = findViewById<RecyclerView>(org.puremm.image2pdf.gp.R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        // An empty adapter gives the grid something to bind until doLoadFiles installs the real
        // listing.
        val docs_list = arrayListOf<File>()
        val adapter = ItemAdapter(docs_list, mustShowContextMenu(), mustShowCreateFolderButton(), contextMenuListener, recyclerView)
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.setOnCreateContextMenuListener(onCreateContextMenuListener)

        // In selection modes no gesture handling is attached, so neither long press nor tap
        // selection from this class is active there.
        if(!modeSelection()) {
            recyclerView.addOnItemTouchListener(this)
            gestureDetector = GestureDetectorCompat(this@ViewFilesActivity, gestureEventListener)
        }

        // Placeholder until doLoadFiles runs; the create-folder action resolves names against
        // whatever value this holds when the dialog is confirmed.
        rootDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)

        // The directory passed in the intent is read in doLoadFiles().

        if(!mustShowCreateFolderButton()) {
            findViewById<FloatingActionButton>(R.id.createFolder).gone()
        } else {
            findViewById<FloatingActionButton>(R.id.createFolder).setOnClickListener {
                // mkdir returns false when the folder exists or cannot be made, and askName then
                // shows the error toast.
                askName(R.string.create_folder, "") { name -> File(rootDirectory, name).mkdir() }
            }
        }

        if(intent.hasExtra(ARG_EXTENSIONS)) {
            // The extra must be an ArrayList<String>; any other serializable type fails in this
            // cast.
            extensions = intent.getSerializableExtra(ARG_EXTENSIONS) as ArrayList<String>
        }
        if(!mustShowDoneButton()) {
            findViewById<FloatingActionButton>(R.id.done).gone()
        } else {
            findViewById<FloatingActionButton>(R.id.done).setOnClickListener({
                finishAndSetResultFiles()
            })
        }
        // The banner loads only when isSeventhDayOfWeek() is false.
        if(!isSeventhDayOfWeek()) {
            showAdBanner()
        }
        loadFiles()
    }

    private fun showAdBanner() {
        findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())
    }

    /**
     * Files returned by nested selection screens come first, then the ones selected here;
     * duplicates are kept.
     */
    private fun finishAndSetResultFiles() {
        val resultIntent = Intent()
        val files:ArrayList<File> = arrayListOf()
        files.addAll(aditionalSelectedFiles)
        files.addAll(selectedFiles())
        resultIntent.putExtra(FILES, files)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private fun hasSelectedFiles(): Boolean {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recyclerView.adapter as ItemAdapter
        return !adapter.getSelectedItems().isEmpty()
    }

    /**
     * Each selected position is mapped back to its File in adapter.itens, in the order
     * getSelectedItems returns them.
     */
    private fun selectedFiles():ArrayList<File> {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recyclerView.adapter as ItemAdapter
        val selectedItems = adapter.getSelectedItems()
        val files:ArrayList<File> = arrayListOf()
        for(selectedItem in selectedItems) {
            files.add(adapter.itens[selectedItem])
        }
        return files
    }

    /**
     * True for either selection mode, the same outcome as modeSelection.
     */
    private fun mustShowDoneButton(): Boolean {
        if(intent.hasExtra(ARG_MODE)) {
            val mode = intent.getStringExtra(ARG_MODE)
            if(mode == MODE_SELECTION_SINGLE) {
                return true
            } else if(mode == MODE_SELECTION_MULTIPLE) {
                return true
            }
            return false
        } else {
            return false
        }
    }

    /**
     * getStringExtra yields null when ARG_MODE is missing, which matches neither mode and gives
     * false.
     */
    fun modeSelection(): Boolean {
        val mode = intent.getStringExtra(ARG_MODE)
        if(mode == MODE_SELECTION_MULTIPLE) {
            return true
        } else if(mode == MODE_SELECTION_SINGLE) {
            return true
        }
        return false
    }

    /**
     * Whether the create-folder button is shown; subclasses may override it.
     */
    open fun mustShowCreateFolderButton(): Boolean {
        // The inverse of modeSelection: only a missing or unknown mode shows the button.
        val mode = intent.getStringExtra(ARG_MODE)
        if(mode == MODE_SELECTION_MULTIPLE) {
            return false
        } else if(mode == MODE_SELECTION_SINGLE) {
            return false
        }
        return true
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {

        // Reads the same tag position as the menu builder, so both act on the item whose menu was
        // opened.
        val tag = findViewById<RecyclerView>(R.id.recyclerView).tag
        val selPos = tag!!.toString().toInt()
        val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as ItemAdapter
        val item1 = adapter.itens[selPos]

        when(item.itemId) {
            R.id.share -> {
                // Share sends a file Uri built straight from the path.
                val u = Uri.fromFile(item1);
                shareSingle(u)
            }
            R.id.rename -> {
                renameFile(item1)
            }
            R.id.delete -> {
                val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as ItemAdapter
                // Marking the position selected lets deleteSelectedFiles, which reads only the
                // adapter's selection, delete this single item.
                adapter.selectedItems.put(selPos, true)
                deleteSelectedFiles()
            }
        }
        return super.onContextItemSelected(item)
    }

    /**
     * Hook for subclasses; returning false removes delete from the action-mode menu in
     * onPrepareActionMode.
     */
    open fun allowItemDeletion():Boolean {
        return true
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        if(mode == null)
            return false
        // Stored here too, so the field is set even when the mode was started by something other
        // than the long press.
        actionMode = mode
        mode.menuInflater.inflate(R.menu.menu_ver_documentos_selecao, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        if(menu != null) {
            if(!allowItemDeletion()) {
                menu.removeItem(R.id.menu_delete)
            }
        }
        return false
    }

    /**
     * Whether the mode ends by back, share or the delete dialog, every selection is dropped with
     * it.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        actionMode = null
        val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as ItemAdapter
        adapter.clearSelections()
    }

    /**
     * Only grid items react, and only while an action mode is open; a plain tap outside the mode
     * does nothing here.
     */
    override fun onClick(v: View?) {
        if(v == null)
            return
        if(v.id == R.id.grid_item) {
            val idx = findViewById<RecyclerView>(R.id.recyclerView).getChildPosition(v)
            if(actionMode!= null) {
                myToggleSelection(idx)
            }
        }
    }

    /**
     * Needs actionMode non-null: the long press sets it first and onClick checks it. With three
     * items selected, "3" fills the selected_count string that becomes the mode title.
     */
    fun myToggleSelection(idx:Int)
    {
        val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as ItemAdapter
        adapter.toggleSelection(idx)
        val title = getString(R.string.selected_count, adapter.getSelectedItemCount().toString());
        actionMode!!.setTitle(title);
    }

    /**
     * Returning true tells the mode the click was handled; unknown items return false.
     */
    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        when(menuItem.itemId) {
            R.id.menu_delete -> {
                deleteSelectedFiles()
                return true
            }
            R.id.share -> {
                shareSelectedFiles()
                return true
            }
        }
        return false
    }

    /**
     * Open so subclasses can change how or when the listing is loaded.
     */
    open fun loadFiles() {
        background {
            doLoadFiles()
        }
    }

    /**
     * Called from the background block of loadFiles and from doInBackground in deleteFiles, so
     * views are touched only inside runOnUiThread. ARG_DIRETORIO must name a readable directory:
     * listFiles returns null otherwise, and assigning null to the non-null Array<File> throws.
     */
    fun doLoadFiles() {
        rootDirectory = File(intent.getStringExtra(ARG_DIRETORIO))

        runOnUiThread {
            title = getWindowTitle()
        }
        val docs:Array<File> = rootDirectory.listFiles()
        val docs_list = arrayListOf<File>()
        for (doc in docs) {
            if (doc.isHidden && !showHiddenFiles) {
                continue
            }

            // Case is ignored: query "inv" keeps "Invoice.pdf".
            val containsQuery = doc.name.contains(query, true)
            if(!containsQuery)
                continue
            // Folders bypass the extension filter.
            if (doc.isDirectory) {
                docs_list.add(doc);
            } else if (extensions.isEmpty()) {
                docs_list.add(doc);
            } else {
                // A file stays when its name ends with a listed suffix, ignoring case: with ".pdf"
                // listed, "Scan.PDF" stays and "scan.jpg" is skipped.
                for (extf in extensions) {
                    if (doc.name.endsWith(extf, true)) {
                        docs_list.add(doc);
                    }
                }

            }
        }

        Collections.sort(docs_list, fileComparator);
        runOnUiThread {
            // The empty-state panel shows whenever the filtered list has no entries, including
            // when a query matches nothing.
            if (docs_list.isEmpty()) {
                findViewById<RelativeLayout>(R.id.empty_message).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.empty_message).visibility = View.GONE
            }
            val canDeleteItemMenu = mustShowContextMenu()
            val mustShowCreateFolderButton = mustShowCreateFolderButton()
            // A new adapter replaces the old one, so any selection held by the previous adapter is
            // gone after each reload.
            findViewById<RecyclerView>(R.id.recyclerView).adapter = ItemAdapter(docs_list, canDeleteItemMenu, mustShowCreateFolderButton, contextMenuListener, findViewById<RecyclerView>(R.id.recyclerView))
        }
    }

    /**
     * Overwrite to prevent show context menu (with share and delete items)
     */
    open fun mustShowContextMenu():Boolean {
        return true
    }

    /**
     * Shows at most the last three path levels. For /storage/emulated/0/Documents the title is
     * "../emulated/0/Documents/"; when the folder equals the external storage root
     * /storage/emulated/0 it is "/emulated/0/"; with no parent it is "/" plus the name.
     */
    open fun getWindowTitle():String {
        try {
            var prefix: String
            val base = Environment.getExternalStorageDirectory()
            val parentFile = rootDirectory.parentFile
            if(parentFile != null) {
                if (rootDirectory == base) {
                    prefix = "/${rootDirectory.parentFile.name}/"
                } else if (rootDirectory.parentFile.parentFile != null) {
                    prefix = "../${rootDirectory.parentFile.parentFile.name}/${rootDirectory.parentFile.name}/"
                } else {
                    prefix = "../${rootDirectory.parentFile.name}/"
                }
                return prefix + rootDirectory.name + "/"
            } else {
                return "/" + rootDirectory.name;
            }
        } catch(e:Exception) {
            // Any exception while building the prefix falls back to the short "/name" form.
            return "/" + rootDirectory.name;
        }
    }

    /**
     * Every change of search text reloads the whole listing through loadFiles.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ver_documentos, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView
        searchView?.let {
            it.setSearchableInfo(searchManager
                .getSearchableInfo(componentName))
            it.setIconifiedByDefault(false)
        }
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                query = newText
                loadFiles()
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // The parameter shadows the field, so the field is named through the activity.
                this@ViewFilesActivity.query = query
                loadFiles()
                return true
            }
        });
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like back.
                onBackPressed()
                return true;
            }
        }
        return super.onOptionsItemSelected(item)
    }


    private fun zipSelectedFiles() {
        background {
            val selectedFiles:ArrayList<File> = arrayListOf()
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            val adapter = recyclerView.adapter as ItemAdapter

            for(selectedItem in adapter.getSelectedItems()) {
                selectedFiles.add(adapter.itens[selectedItem])
            }

            runOnUiThread {
            }
        }
    }

    private fun shareSelectedFiles() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        // Every attachment is announced as application/pdf, whatever its actual type.
        shareIntent.type = "application/pdf";
        val attatchments:ArrayList<Uri> = arrayListOf()
        val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as ItemAdapter
        for(idx in adapter.getSelectedItems()) {
            // Positions past the end of the list are skipped rather than read.
            if(adapter.itens.size > idx) {
                val doc = adapter.itens[idx]
                val uri = Uri.fromFile(doc)
                attatchments.add(uri)
            }
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attatchments)
        startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share_file)))
        // Ending the mode after the chooser starts clears the selection through
        // onDestroyActionMode.
        if(actionModeActive()) {
            actionMode!!.finish()
        }
    }

    /**
     * Selected folders are expanded recursively before asking, so the confirmation counts what
     * will actually be removed.
     */
    private fun deleteSelectedFiles() {
        background {
            val selectedFiles:ArrayList<File> = arrayListOf()
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            val adapter = recyclerView.adapter as ItemAdapter
            for(selectedItem in adapter.getSelectedItems()) {
                selectedFiles.add(adapter.itens[selectedItem])
            }
            val fileList = ArrayList<File>()
            val directoryList = ArrayList<File>()
            for(file in selectedFiles) {
                collectFiles(file, fileList, directoryList)
            }
            runOnUiThread {
                // Counts files when there are any, else folders: a folder holding three files
                // gives 3; two empty folders give 2.
                val itemsToDelete = if (fileList.size > 0) fileList.size else directoryList.size
                val dialogBuilder = AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.confirmation))
                        .setMessage(getString(R.string.do_you_really_want_delete_files, itemsToDelete))
                        .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                            dialog.cancel()
                            // Deletion and its result dialog happen only after the user confirms.
                            deleteFiles(fileList, directoryList)
                        }
                        .setNegativeButton(getString(R.string.no))
                        { dialog, _ ->
                            dialog.cancel()
                            // Outside selection mode, only the item menu's delete selected it.
                            if (actionMode == null) adapter.clearSelections()
                        }
                val alert = dialogBuilder.create()
                alert.show()
            }
        }


    }

    /**
     * Results from a nested selection screen are collected; if nothing is selected here, this
     * screen finishes at once and passes them on, otherwise they wait for the done button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == REQUEST_CODE_SELECTION && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                // Checked before the returned files are stored.
                val runFinish = !hasSelectedFiles()
                val selectedFiles = data.getSerializableExtra(FILES) as ArrayList<File>
                aditionalSelectedFiles.addAll(selectedFiles)
                if(runFinish) {
                    finishAndSetResultFiles()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Files received from nested selection screens; finishAndSetResultFiles puts them ahead of
     * this screen's own selection.
     */
    private val aditionalSelectedFiles : ArrayList<File> = arrayListOf()

    /**
     * Files go first, then folders in the post-order collectFiles built, so each folder is already
     * empty when its turn comes. The count includes folders: one folder with three files reports 4
     * deleted. The return values of delete are not checked.
     */
    internal fun deleteFiles(fileList: ArrayList<File>, directoryList:ArrayList<File>) {
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg voids: Void): String {
                try {
                    val totFiles = fileList.size + directoryList.size
                    for(file in fileList) {
                        file.delete()
                    }
                    for(file in directoryList) {
                        file.delete()
                    }
                    // Lists the folder again on this worker thread before the result dialog is
                    // shown.
                    doLoadFiles()
                    runOnUiThread {
                        try {
                            AlertDialog.Builder(this@ViewFilesActivity)
                                .setCancelable(false)
                                .setTitle(getString(R.string.info))
                                .setMessage(if (totFiles > 1) getString(R.string.files_deleted, totFiles) else getString(R.string.file_deleted_sucessfully))
                                .setPositiveButton(getString(R.string.ok)
                                ) { dialog, _ ->
                                    dialog.cancel()
                                    // Finishing the mode, when one is open, clears the selection
                                    // through onDestroyActionMode.
                                    actionMode?.finish()
                                }
                                .create()
                                .show()
                        } catch (e: Exception) {
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return "OK"
            }

        }.execute()
    }

    /**
     * Walks the tree depth first and adds a folder only after its contents, so a folder A holding
     * b.pdf and subfolder C with d.pdf yields folders [C, A]. Entries that are neither file nor
     * folder are ignored.
     */
    internal fun collectFiles(entry2:File, fileList: ArrayList<File>, directoryList: ArrayList<File>) {
        if(entry2.isFile) {
            fileList.add(entry2)
        } else if(entry2.isDirectory) {
            for(entry in entry2.listFiles()) {
                collectFiles(entry, fileList, directoryList)
            }
            directoryList.add(entry2)
        }
    }

    override fun permissions() = arrayOf<String>()

    /**
     * Up navigation goes through back handling instead of a parent activity.
     */
    override fun onNavigateUp(): Boolean {
        super.onBackPressed()
        return true
    }

    fun actionModeActive():Boolean {
        return actionMode != null
    }

    private fun renameFile(selectedFile: File) {
        askName(R.string.rename, selectedFile.name) { name ->
            val target = File(selectedFile.parentFile, name)
            // Refuses to overwrite an existing entry; a false from the check or from renameTo
            // makes askName show the error toast.
            !target.exists() && selectedFile.renameTo(target)
        }
    }

    /**
     * Asks a name in a dialog filled with current. An empty name, or an action that fails, changes
     * nothing and says so; otherwise the folder is listed again.
     */
    private fun askName(title: Int, current: String, action: (String) -> Boolean) {
        val input = EditText(this)
        input.setText(current)
        AlertDialog.Builder(this)
            .setTitle(getString(title))
            .setView(input)
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                dialog.cancel()
                // Surrounding spaces are trimmed, so "  Invoices " becomes "Invoices".
                val name = input.text.toString().trim()
                if (name.isNotEmpty() && action(name)) {
                    loadFiles()
                } else {
                    Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
            .create()
            .show()
    }

    /**
     * Keys shared with callers: ARG_DIRETORIO carries the folder path, FILES carries an
     * ArrayList<File> both in results received and in the result sent, and REQUEST_CODE_SELECTION
     * identifies nested selection results.
     */
    companion object {
        val ARG_DIRETORIO = "DIRETORIO"
        val ARG_MODE = "ARG_MODE"
        val MODE_SELECTION_MULTIPLE = "MODE_SELECTION_MULTIPLE"
        val MODE_SELECTION_SINGLE = "MODE_SELECTION_SINGLE"
        val ARG_EXTENSIONS = "ARG_EXTENSIONS"
        val FILES = "FILES"
        val REQUEST_CODE_SELECTION = 1
    }
}
