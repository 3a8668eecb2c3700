/*
 * Shows a rounded dialog with a title, description, image, optional close icon and two buttons
 * that run caller-set callbacks. The texts, image and close-icon flag come from the constructor
 * and are saved to and restored from the instance-state bundle. onCreateView copies them into the
 * inflated layout once, and onStart sizes the window. The click callbacks are not saved, so a
 * recreated dialog starts with the empty defaults until they are set again.
 */
package com.cylelix.books.ui.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.cylelix.books.R

/**
 * Android recreates this dialog with the defaults, then its saved state gives the texts back.
 */
class DialogReview(private var title: String = "", private var desc: String = "", private var buttonText: String = "", imageSrc : Int = 0) : DialogFragment() {

    companion object {
        fun newInstance(orderId: Int) {
            DialogCustomInfo()
        }

        private fun DialogCustomInfo() {}
    }

    private var layout : View? = null
    /**
     * Nullable only through this initial value; it is written to the bundle as 0 when null.
     */
    private var image: Int? = imageSrc
    var showCloseButton = false
    var onOkClickedListener : () -> Unit = { }
    var onDontOkClickedListener : () -> Unit = { }
    private var bottomButton : AppCompatButton? = null
    private var dontButton : AppCompatButton? = null
    var closeBtn: AppCompatImageView? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needs the fragment to be shown as a dialog, because dialog is null otherwise and the !!
        // throws.
        dialog!!.window?.setBackgroundDrawableResource(R.drawable.round_corners_bg)
        layout = inflater.inflate(R.layout.dialog_rate, container, false)

        layout?.findViewById<AppCompatTextView>(R.id.dialog_title)?.text = title
        layout?.findViewById<AppCompatTextView>(R.id.dialog_desc)?.text = desc
        layout?.findViewById<AppCompatButton>(R.id.dialog_button)?.text = buttonText
        image?.let {
            layout?.findViewById<AppCompatImageView>(R.id.dialog_image)?.setImageResource(it)
        }

        closeBtn = layout?.findViewById<AppCompatImageView>(R.id.dialog_close)
        closeBtn?.setOnClickListener {
            dismiss()
        }
        // Read only here, so changing showCloseButton after the view exists has no effect; toggle
        // closeBtn instead.
        closeBtn?.isVisible = showCloseButton

        bottomButton = layout?.findViewById<AppCompatButton>(R.id.dialog_button)
        // The lambda reads the property when clicked, so a listener assigned after creation still
        // runs. Neither button dismisses the dialog on its own.
        bottomButton?.setOnClickListener {
            onOkClickedListener()
        }

        dontButton = layout?.findViewById<AppCompatButton>(R.id.dontButton)
        dontButton?.setOnClickListener {
            onDontOkClickedListener()
        }

        return layout
    }

    override fun onStart() {
        super.onStart()
        // The window takes 85% of the screen width, e.g. 1080 px gives 918 px; the height follows
        // the content.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog!!.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle is null on first creation, so the constructor values are kept.
        savedInstanceState?.let {
            title = it.getString("title", "")
            desc = it.getString("desc", "")
            buttonText = it.getString("buttonText", "")
            // Falls back to 0 when the key is missing.
            image = it.getInt("image")
            showCloseButton = it.getBoolean("showCloseButton")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putString("desc", desc)
        outState.putString("buttonText", buttonText)
        outState.putInt("image", image ?: 0)
        outState.putBoolean("showCloseButton", showCloseButton)
    }
}
