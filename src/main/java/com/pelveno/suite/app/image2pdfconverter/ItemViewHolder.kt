/*
 * Holds the views of one list card, each looked up once by id when the holder is created so
 * binding code can reuse them; fileName is resolved through a different R class than the others.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelveno.suite.app.image2pdfconverter.R.id as ViewIds

class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val cardView: CardView = itemView.findViewById(ViewIds.cardView)
    val imageView: ImageView = itemView.findViewById(ViewIds.imageView3)
    val fileName: TextView = itemView.findViewById(org.puremm.image2pdf.gp.R.id.fileName)
    val checkView: View = itemView.findViewById(ViewIds.check)
    val viewContextMenuButton: View = itemView.findViewById(ViewIds.more)

}
