/*
 * Asks the user to rate the app, and only its three buttons close it. Each button calls
 * RateAppRepository.flagUserActed and shows a thank-you toast. Five stars also saves a "rated"
 * preference and opens the app's store page through rate. One to four stars opens an email
 * composer for feedback through sendSuggestion, while the neutral button only records the
 * response.
 */
package com.pelveno.suite.app.image2pdfconverter.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelveno.suite.app.image2pdfconverter.R
import com.pelveno.suite.app.image2pdfconverter.repository.RateAppRepository

class RateAppDialog : DialogFragment()
{
    companion object
    {
        /**
         * Creates a new dialog instance.
         */
        @JvmStatic
        fun newInstance(intent: Intent): RateAppDialog
        {
            val dialog = RateAppDialog()
            val args = Bundle()
            args.putParcelable("intent", intent)
            dialog.setArguments(args)
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity!!.layoutInflater.inflate(R.layout.rate_app_dialog, null)
        val builder = AlertDialog.Builder(activity!!)
        builder.setView(view)
        // With the outside-touch setting below, only the three buttons close the dialog. The
        // fragment's own setting is what DialogFragment applies to the dialog.
        builder.setCancelable(false)
        isCancelable = false
        // AlertDialog dismisses itself after any of these button listeners runs, so the handlers
        // need not close it.
        builder.setNegativeButton(
            getString(R.string.one_to_four_stars)
        ) { dialog, which ->
            Toast.makeText(
                activity!!,
                getString(R.string.thank_you),
                Toast.LENGTH_SHORT
            ).show()
            sendSuggestion()
        }
        builder.setNeutralButton(
            getString(R.string.cancel)
        ) { dialog, which ->
            RateAppRepository.flagUserActed()
            Toast.makeText(
                activity!!,
                getString(R.string.thank_you),
                Toast.LENGTH_SHORT
            ).show()
            dialog.dismiss()
        }
        builder.setPositiveButton(
            getString(R.string.five_stars)
        ) { dialog, which ->
            rate()
            Toast.makeText(
                activity!!,
                getString(R.string.thank_you),
                Toast.LENGTH_SHORT
            ).show()
        }
        val dialog: AlertDialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Opens the store page over https first and retries with the market: scheme only on
     * ActivityNotFoundException; the package name fills the id parameter of both URIs.
     */
    fun rate()
    {
        RateAppRepository.flagUserActed()
        // commit writes the preference synchronously, so the "rated" flag is stored before the
        // store activity starts.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
            .putBoolean(
                "rated",
                true
            ).commit()
        val appPackageName: String = activity!!.getPackageName()
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        }
    }

    /**
     * Tries ACTION_SENDTO with a mailto: URI, which mail apps handle; when resolveActivity finds
     * no handler, nothing is sent and the fallback is not tried. Only an ActivityNotFoundException
     * from startActivity leads to the ACTION_SEND attempt.
     */
    private fun sendSuggestion()
    {
        RateAppRepository.flagUserActed()
        try
        {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                type = "*/*"
                // Intent.setData clears the type set just above, so this intent carries only the
                // mailto: data.
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@example.com"))
                putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Image2PDF - Feedback"
                )
            }
            if (intent.resolveActivity(activity!!.packageManager) != null)
            {
                startActivity(intent)
            }
        }
        catch (exception: ActivityNotFoundException)
        {
            val intent = Intent(Intent.ACTION_SEND).apply {
                data = Uri.parse("mailto:feedback@example.com")
                // Here setType runs last and clears the data, so the intent matches by the
                // text/plain type alone.
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Image2PDF - Feedback"
                )
                putExtra(Intent.EXTRA_TEXT, "")
            }
            // If no app accepts this either, the exception is swallowed and the click ends with
            // just the toast.
            try
            {
                startActivity(intent)
            }
            catch (exception: ActivityNotFoundException)
            {
            }
        }
    }
}
