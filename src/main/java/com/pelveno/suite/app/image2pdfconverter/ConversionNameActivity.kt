/*
 * Asks for the PDF's name, prefilled with Backend's default. A blank name is refused with a toast.
 * Otherwise ".pdf" is added when missing, and ConversionActivity starts with the source list and
 * the name, while this screen finishes.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.pelveno.suite.word2pdfconverter.backend.Backend

/**
 * Asks the name of the PDF, then hands the picked files under ARG_SOURCE on to ConversionActivity.
 */
class ConversionNameActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversion_name)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val name = findViewById<EditText>(R.id.name)
        name.setText(Backend.sharedInstance.getDefaultOutputFileName())

        findViewById<Button>(R.id.convert).setOnClickListener {
            // Trimmed first, so "  " counts as empty and " a " becomes "a".
            var fileName = name.text.toString().trim()
            if (fileName.isEmpty()) {
                Toast.makeText(this, getString(R.string.name_required), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The check ignores case: "Trip.PDF" is kept as it is, while "trip" becomes
            // "trip.pdf".
            if (!fileName.endsWith(".pdf", true)) {
                fileName += ".pdf"
            }
            startActivity(
                Intent(this, ConversionActivity::class.java)
                    .putExtra(ConversionActivity.ARG_SOURCE, intent.getSerializableExtra(ConversionActivity.ARG_SOURCE))
                    .putExtra(ConversionActivity.ARG_NAME, fileName)
            )
            // Finishing means back from the conversion doesn't return to this form.
            finish()
        }
    }
}
