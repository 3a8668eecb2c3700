/*
 * Builds a rounded info dialog from a title, a description, a button label and an image resource,
 * and keeps these values across recreation. onCreate restores them from the Bundle that
 * onSaveInstanceState wrote. onCreateView puts them into dialog_info_fragment and wires the close
 * and OK buttons. onStart sets the window to 85% of the screen width, with the height following
 * the content.
 */
package com.cylelix.books.ui.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.cylelix.books.R

/**
 * General info dialog with the title, description, button text and drawable resource id passed to
 * the constructor. Android recreates it with the defaults, then its saved state gives them back.
 */
class DialogCustomInfo(title: String = "", desc: String = "", buttonText: String = "", imageSrc: Int = 0) : DialogFragment() {

    private var layout: View? = null
    private var title: String? = title
    private var desc: String? = desc
    private var buttonText: String? = buttonText
    private var bottomButton: AppCompatButton? = null
    private var image: Int? = imageSrc

    var showCloseButton = false
    var closeBtn: AppCompatImageView? = null
    /**
     * This listener is not written to the saved state, so after recreation it falls back to the
     * no-op default until it is set again.
     */
    var onOkClickedListener: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog!!.window?.setBackgroundDrawableResource(R.drawable.round_corners_bg)
        layout = inflater.inflate(R.layout.dialog_info_fragment, container, false)
        

        layout?.findViewById<AppCompatTextView>(R.id.dialog_title)?.apply {
            text = title
        }

        layout?.findViewById<AppCompatTextView>(R.id.dialog_desc)?.apply {
            text = desc
        }

        layout?.findViewById<AppCompatButton>(R.id.dialog_button)?.apply {
            text = buttonText
        }

        if (image != null) {
            layout?.findViewById<AppCompatImageView>(R.id.dialog_image)?.apply {
                setImageResource(image!!)
            }
        }

        closeBtn = layout?.findViewById<AppCompatImageView>(R.id.dialog_close)?.apply {
            setOnClickListener { dismiss() }
        }
        // showCloseButton is read as it is when the view is created, so later changes do not
        // affect the icon.
        closeBtn?.isVisible = showCloseButton

        bottomButton = layout?.findViewById<AppCompatButton>(R.id.dialog_button)?.apply {
            // Unlike the close icon, the OK button does not dismiss the dialog; closing is left to
            // onOkClickedListener.
            setOnClickListener { onOkClickedListener() }
        }

        return layout
    }

    override fun onStart() {
        super.onStart()

        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog!!.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a recreated fragment receives a Bundle. On first creation the values passed to the
        // constructor stay in place.
        savedInstanceState?.let {
            title = it.getString("title")
            desc = it.getString("desc")
            buttonText = it.getString("buttonText")
            image = it.getInt("image")
            showCloseButton = it.getBoolean("showCloseButton")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read in onCreate, or the restored fields come back as
        // null or default values.
        outState.putString("title", title)
        outState.putString("desc", desc)
        outState.putString("buttonText", buttonText)
        // A null image is stored as 0, so after recreation it comes back as 0 rather than null.
        outState.putInt("image", image ?: 0)
        outState.putBoolean("showCloseButton", showCloseButton)
    }


    companion object {
        fun newInstance(orderId: Int) {
            DialogCustomInfo()
        }

        private fun DialogCustomInfo() {}
    }
}
