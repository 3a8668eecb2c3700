// Stand-in for MaterialSearchBar (not the real library): a layout-usable bar holding one EditText.
// A click opens the search, closeSearch() closes it, and the keyboard's search action confirms
// the typed text. It reads no custom attributes and has no buttons.
package com.mancj.materialsearchbar

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

class MaterialSearchBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    interface OnSearchActionListener {
        fun onSearchStateChanged(enabled: Boolean)
        fun onSearchConfirmed(text: CharSequence?)
        fun onButtonClicked(buttonCode: Int)
    }

    private val editText = EditText(context)
    private var listener: OnSearchActionListener? = null
    private var searchEnabled = false

    init {
        editText.hint = "Search"
        editText.isSingleLine = true
        editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Confirming only reports the text to the listener; the real bar also adds it to its own
        // list of last suggestions, which this stub does not have.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) listener?.onSearchConfirmed(editText.text)
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnSearchActionListener(listener: OnSearchActionListener) {
        this.listener = listener
    }

    override fun performClick(): Boolean {
        super.performClick()
        editText.requestFocus()
        inputMethodManager().showSoftInput(editText, 0)
        setSearchEnabled(true)
        return true
    }

    fun closeSearch() {
        inputMethodManager().hideSoftInputFromWindow(editText.windowToken, 0)
        editText.clearFocus()
        setSearchEnabled(false)
    }

    private fun inputMethodManager() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    private fun setSearchEnabled(enabled: Boolean) {
        if (searchEnabled != enabled) {
            searchEnabled = enabled
            listener?.onSearchStateChanged(enabled)
        }
    }
}
