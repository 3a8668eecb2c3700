/*
 * Shows a rounded dialog with a fixed HTML changelog once per app version and offers a button to
 * rate the app in the store. showIfNewVersion trims the version name, compares it with the value
 * stored under "VERSION" in the default shared preferences, shows the dialog when they differ and
 * then stores the current value. onCreateView fills in the title, the HTML body and the OK label,
 * and wires the close, OK and rate buttons. onStart then sets the window size. showCloseButton is
 * read only once, when the view is created, so it must be set before showing.
 */
package com.cylelix.books.ui.views

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.cylelix.books.R
import timber.log.Timber

class DialogChangelog : DialogFragment() {

    private var layout: View? = null
    private var bottomButton: AppCompatButton? = null

    var showCloseButton = false
    var closeBtn: AppCompatImageView? = null
    var onOkClickedListener: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The !! on dialog means this view may only be created while the fragment is shown as a
        // dialog. The rounded drawable replaces the default window background.
        dialog!!.window?.setBackgroundDrawableResource(R.drawable.round_corners_bg)

        val changelogTitle: String = "Changelog"
        val changelog: String = "<b>VERSION 1.41:</b><br><br>" +
                "- new fonts in ebook reader!<br>" +
                "- now you can click on the author to see more books in ebooks info screen<br>" +
                "- timer added for audiobooks for pausing audiobooks after some time \u23f2\ufe0f\ud83c\udfa7<br>" +
                "- changelog added<br><br>" +
                "We are working on app improvements for you. If you want to support Free Books and Audiobooks " +
                "and if you like it, please give this app 5 stars review."
        val changelogBtn: String = "OK"

        layout = inflater.inflate(R.layout.dialog_changelog, container, false)


        layout?.findViewById<AppCompatTextView>(R.id.dialog_title)?.apply {
            text = changelogTitle
        }

        layout?.findViewById<AppCompatTextView>(R.id.dialog_desc)?.apply {
            // Html.fromHtml turns the <b> and <br> tags into bold text and line breaks instead of
            // showing them literally.
            text = Html.fromHtml(changelog)
        }

        layout?.findViewById<AppCompatButton>(R.id.dialog_button)?.apply {
            text = changelogBtn
        }

        closeBtn = layout?.findViewById<AppCompatImageView>(R.id.dialog_close)?.apply {
            setOnClickListener {
                dismiss()
            }
        }
        // The close icon stays hidden unless showCloseButton was set to true before onCreateView
        // ran.
        closeBtn?.isVisible = showCloseButton

        bottomButton = layout?.findViewById<AppCompatButton>(R.id.dialog_button)?.apply {
            setOnClickListener {
                // The dialog is dismissed first, and the listener runs afterwards. The listener is
                // read at click time, so it can still be set after the view exists.
                dismiss()
                onOkClickedListener()

            }
        }

        layout?.findViewById<AppCompatButton>(R.id.rate_button)?.apply {
            setOnClickListener {
                dismiss()

                // Inside apply, "this" is the button, so the package name comes from the
                // fragment's context.
                val appPackageName = this@DialogChangelog.context?.packageName

                // The store app's market URI is tried first. If no activity can handle it, the
                // ActivityNotFoundException branch opens the same listing in a browser.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
            }
        }

        return layout
    }

    override fun onStart() {
        super.onStart()

        // The width is 85% of the screen, so a 1080 px wide screen gives 918 px, and the height
        // follows the content. This runs after super.onStart(), which shows the dialog, so the
        // size applies to the visible window.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog!!.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    fun showIfNewVersion(context: Context, supportFragmentManager: FragmentManager, tag: String) {
        try {
            var version= context.packageManager?.getPackageInfo(context.packageName, 0)?.versionName
            // Keep the version only up to and including its last dot
            version = version?.dropLastWhile { it != '.' }
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // The default " " never equals a trimmed name ending in a dot, so the dialog shows on
            // the first run.
            val lastVersion = prefs.getString("VERSION", " ")
            Timber.d(lastVersion)
            // The comparison has to happen before the write below. In the reverse order the stored
            // value would always match, and the dialog would never show.
            if (!version.equals(lastVersion)) {
                this.show(supportFragmentManager, tag)
            }
            // The current version is stored on every call, whether or not the dialog was shown.
            prefs.edit().putString("VERSION", version).apply()
            Timber.d(version)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }



    companion object {
        fun newInstance(orderId: Int) {
            DialogCustomInfo()
        }

        private fun DialogCustomInfo() {}
    }
}
