/*
 * Base for a header-topped horizontal list of books. The constructor inflates the shared layout,
 * fills the header title, description and empty-state text from XML attributes, and attaches a
 * horizontal LinearLayoutManager to the recycler. Subclasses supply the books list and the
 * adapter. After changing the list they call showEmptyIfNoBooks, which swaps the loading indicator
 * for either the list or the empty view.
 */
package com.cylelix.books.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.cylelix.books.R

abstract class HorizontalBookListView<T>(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    val viewManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    /**
     * Read by subclasses when an item is long-pressed; while it is false, a long press does
     * nothing.
     */
    var showPopupMenuOnLongClick = false

    var firebaseAnalytics: FirebaseAnalytics

    abstract val books: ArrayList<T>

    init {
        inflate(context, R.layout.view_horizontal_book_list, this)

        firebaseAnalytics = Firebase.analytics

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.HorizontalBookListView)

        // Raw indices into the HorizontalBookListView styleable
        findViewById<TextView>(R.id.headerText).apply {
            text = typedArray.getString(3)
        }

        findViewById<TextView>(R.id.headerDesc).apply {
            text = typedArray.getString(0)
        }

        findViewById<ConstraintLayout>(R.id.header).apply {
            // The default 0 equals View.VISIBLE, so the header shows unless the attribute sets
            // another visibility value.
            visibility = typedArray.getInt(4, 0)
        }

        // A missing or blank description hides its line, so it takes no space under the title.
        if (findViewById<TextView>(R.id.headerDesc).text.isEmpty())
            findViewById<TextView>(R.id.headerDesc).visibility = View.GONE

        findViewById<TextView>(R.id.emptyViewText).apply {
            text = (typedArray.getString(2) ?: "")
        }

        // All attribute reads must come before this line, because the array cannot be read after
        // it is recycled.
        typedArray.recycle()

        findViewById<RecyclerView>(R.id.bookRecycler).apply {
            layoutManager = viewManager
        }

    }

    /**
     * Hides the progress bar if it is showing. Then it shows the empty view when books is empty
     * and hides it otherwise. The null check covers a layout that has no progress bar.
     */
    fun showEmptyIfNoBooks() {
        if (findViewById<ProgressBar>(R.id.progressBar) != null)
            if (findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE)
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        if (books.size == 0) findViewById<ConstraintLayout>(R.id.emptyView).visibility = View.VISIBLE
        else findViewById<ConstraintLayout>(R.id.emptyView).visibility = View.GONE

        invalidate()
        requestLayout()

    }


}
