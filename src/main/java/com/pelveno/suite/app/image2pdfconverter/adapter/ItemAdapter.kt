/*
 * Backs a RecyclerView grid of files in which each cell shows an icon chosen by extension, a
 * preview for PDFs and images, a shortened name and a check mark for selected positions. Selection
 * is held in selectedItems, keyed by adapter position, and is changed through toggleSelection or
 * clearSelections, which also refresh the affected cells. Taps on a cell are routed by the item's
 * kind: a directory opens a nested ViewFilesActivity that carries the current filter and mode, and
 * a file either toggles selection or opens a viewer, depending on the hosting ViewFilesActivity's
 * selection and action modes. The context-menu button writes the tapped position into the
 * RecyclerView's tag before calling the listener, so the listener reads the position from that
 * tag.
 */
package com.pelveno.suite.app.image2pdfconverter.adapter

import android.app.Activity
import android.content.Intent
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelveno.suite.app.image2pdfconverter.BaseActivity
import com.pelveno.suite.app.image2pdfconverter.ItemViewHolder
import com.pelveno.suite.app.image2pdfconverter.R
import com.pelveno.suite.app.image2pdfconverter.ViewFilesActivity
import com.pelveno.suite.app.image2pdfconverter.ViewImageActivity
import com.pelveno.suite.app.image2pdfconverter.extensions.abbreviateName
import com.pelveno.suite.app.image2pdfconverter.extensions.hide
import com.pelveno.suite.app.image2pdfconverter.extensions.iconResourceForExtension
import com.pelveno.suite.app.image2pdfconverter.extensions.isImage
import com.pelveno.suite.app.image2pdfconverter.extensions.isPdf
import com.pelveno.suite.app.image2pdfconverter.extensions.isTxt
import com.pelveno.suite.app.image2pdfconverter.extensions.isZip
import com.pelveno.suite.app.image2pdfconverter.extensions.openPdfFile
import com.pelveno.suite.app.image2pdfconverter.extensions.show
import com.pelveno.suite.app.image2pdfconverter.extensions.showImagePreview
import com.pelveno.suite.app.image2pdfconverter.extensions.showPdfPreview
import com.pelveno.suite.app.image2pdfconverter.getSelectedItems
import com.pelveno.suite.app.image2pdfconverter.has
import com.pelveno.suite.app.image2pdfconverter.toogle
import com.pelveno.suite.app.image2pdfconverter.util.ActionListener
import java.io.File

/**
 * Whenever showContextMenu is true, contextMenuListener must be non-null, because the button's
 * click handler dereferences it with !!.
 */
class ItemAdapter(
    val itens: ArrayList<File>,
    val showContextMenu: Boolean,
    val showCreateFolderMenu: Boolean,
    val contextMenuListener: ActionListener<View>?,
    val recyclerView: RecyclerView
) : RecyclerView.Adapter<ItemViewHolder>() {

    /**
     * Keys are indices into itens, so a selection refers to a position rather than to a particular
     * File.
     */
    var selectedItems = SparseBooleanArray()

    /**
     * Flips the stored state for pos through the toogle extension and rebinds only that cell, so
     * only its check mark is redrawn.
     */
    fun toggleSelection(pos: Int) {
        selectedItems.toogle(pos)
        notifyItemChanged(pos)
    }

    /**
     * Rebinds every cell, because any number of visible check marks may now need hiding.
     */
    fun clearSelections() {
        selectedItems.clear()
        notifyDataSetChanged()
    }

    fun getSelectedItemCount(): Int {
        return selectedItems.size()
    }

    fun getSelectedItems(): List<Int> {
        return selectedItems.getSelectedItems()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_grid_file_browser_item, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * Changes the check mark only when the host is a ViewFilesActivity with both action mode and
     * selection mode on; otherwise the mark stays as onBindViewHolder left it.
     */
    private fun doCheck(holder: ItemViewHolder, position: Int) {

        if (holder.imageView.context !is ViewFilesActivity) {
            return
        }

        val activity = holder.imageView.context as ViewFilesActivity
        if (!activity.actionModeActive()) {
            return
        }

        if (!activity.modeSelection()) {
            return
        }

        if (selectedItems.has(position))
            holder.checkView.show()
        else
            holder.checkView.hide()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = itens[position]

        holder.imageView.setImageResource(item.iconResourceForExtension())

        // On bind the mark follows selectedItems alone, without the mode checks that doCheck
        // applies.
        if (selectedItems.has(position))
            holder.checkView.show()
        else
            holder.checkView.hide()

        if (showContextMenu) {
            // The lambda captures position at bind time and stores it as a string, so the listener
            // must parse the tag to find the row.
            holder.viewContextMenuButton.setOnClickListener {
                //Define Tag para saber quem clicou
                recyclerView.tag =
                    position.toString()
                contextMenuListener!!.handle(holder.viewContextMenuButton)
            }
        } else {
            holder.viewContextMenuButton.hide()
        }

        // Replaces any listener left on a recycled holder, so an item that matches neither branch
        // below ignores taps.
        holder.imageView.setOnClickListener {
        }

        // A directory that isZip() reports as a zip fails both branches, because isFile is false
        // for a directory, and it keeps the empty listener.
        if (item.isDirectory && !item.isZip()) {
            setupActionsForDirectory(holder, position, item)
        } else if (item.isFile) {
            setupFileActions(holder, position, item)

            if (item.isPdf()) {
                //vai mostrar logo junto a miniatura
                holder.imageView.setImageResource(R.drawable.icon)
                holder.imageView.showPdfPreview(item)

            } else if (item.isImage()) {
                showImagePreview(item, holder.imageView)
            }
        }

        // 25 is the length limit passed to abbreviateName.
        holder.fileName.text = item.abbreviateName(25)
    }


    /**
     * In selection mode a tap only toggles this position and redraws its mark. Outside selection
     * mode, a tap does nothing while action mode is active, and otherwise it opens the file by
     * type. A file that matches none of the types is ignored.
     */
    private fun setupFileActions(holder: ItemViewHolder, position: Int, item: File) {
        holder.imageView.setOnClickListener {

            if (holder.imageView.context !is ViewFilesActivity) {
                return@setOnClickListener
            }

            val activity = holder.imageView.context as ViewFilesActivity

            if (activity.modeSelection()) {
                toggleSelection(position)
                doCheck(holder, position)
                return@setOnClickListener
            }

            doCheck(holder, position)

            if (activity.actionModeActive()) {
                return@setOnClickListener
            }

            when {
                item.isPdf() -> {
                    (holder.imageView.context as BaseActivity).openPdf(item)
                }
                item.isTxt() -> {
                    activity.openTxt(item)
                }
                item.isImage() -> {
                    activity.openImage(item)
                }
                item.isZip() -> {
                    activity.openZip(item)
                }
            }
        }
    }

    /**
     * Taps are ignored while action mode is active. The child activity receives the directory path
     * and copies the parent's extension and mode extras, so the filter and mode carry into nested
     * folders.
     */
    private fun setupActionsForDirectory(holder: ItemViewHolder, position: Int, item: File) {

        holder.imageView.setOnClickListener {

            if (holder.imageView.context !is ViewFilesActivity) {
                return@setOnClickListener
            }

            val activity = holder.imageView.context as ViewFilesActivity
            if (activity.actionModeActive()) {
                return@setOnClickListener
            }

            doCheck(holder, position)
            val intent = Intent(holder.imageView.context, ViewFilesActivity::class.java)
                .putExtra(ViewFilesActivity.ARG_DIRETORIO, item.absolutePath)

            if (activity.intent.hasExtra(ViewFilesActivity.ARG_EXTENSIONS)) {
                intent.putExtra(
                    ViewFilesActivity.ARG_EXTENSIONS,
                    activity.intent.getSerializableExtra(ViewFilesActivity.ARG_EXTENSIONS)
                )
            }

            if (activity.intent.hasExtra(ViewFilesActivity.ARG_MODE)) {
                intent.putExtra(
                    ViewFilesActivity.ARG_MODE,
                    activity.intent.getStringExtra(ViewFilesActivity.ARG_MODE)
                )
            }

            // In selection mode the child is started for a result under REQUEST_CODE_SELECTION, so
            // its result comes back to this activity with that code. In any other mode the child
            // is started plainly.
            if (activity.modeSelection()) {
                activity.startActivityForResult(intent, ViewFilesActivity.REQUEST_CODE_SELECTION)
            } else {
                holder.imageView.context.startActivity(intent)
            }
        }

    }

    override fun getItemCount(): Int {
        return itens.size
    }

    /**
     * Puts the File itself into the FILE extra, which the Serializable overload of putExtra
     * accepts.
     */
    private fun Activity.openImage(file: File) {
        startActivity(
            Intent(
                this,
                ViewImageActivity::class.java
            )
                .putExtra(ViewImageActivity.FILE, file)
        )
    }

    private fun BaseActivity.openPdf(file: File) {
        openPdfFile(file)
    }

    private fun Activity.openTxt(file: File) {}

    private fun Activity.openZip(file: File) {}

}
