/*
 * Builds a book header card that first shows a cover, header text and button label taken from XML
 * attributes, then switches from a loading state to book details when setMyEbook or setMyAudiobook
 * is called. The constructor inflates view_big_book_header into the view itself and reads the
 * BigBookHeaderView styleable. Both setters fill the same cover, title and author views, hide the
 * progress bar, show the main layout and point the read button at the matching info screen.
 * Whichever setter is called last decides where the button leads.
 */
package com.cylelix.books.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.cylelix.books.R
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.ui.AudiobookInfoActivity
import com.cylelix.books.ui.EbookInfoActivity

class BigBookHeaderView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    val headerText: TextView
    val button: Button

    /**
     * Each field is set by its matching setter, and neither setter clears the other field, so both
     * can be non-null at once.
     */
    var audiobook: Audiobook? = null
    var ebook: Ebook? = null

    init {
        inflate(context, R.layout.view_big_book_header, this)

        val ta = context.obtainStyledAttributes(attrs, R.styleable.BigBookHeaderView)

        // Styleable indices: 0 = button text, 1 = cover drawable, 2 = header text
        val cover = findViewById<ImageView>(R.id.cover)
        cover.setImageDrawable(ta.getDrawable(1))

        val headerText = findViewById<TextView>(R.id.headerTextView)
        headerText.text = ta.getString(2)

        // Without this attribute the button keeps the label defined in the layout XML.
        val buttonText = ta.getString(0)
        if (buttonText != null) {
            val button = findViewById<Button>(R.id.buttonRead)
            button.text = buttonText
        }

        // The fields are looked up again here because the locals above shadow them.
        this.headerText = findViewById<TextView>(R.id.headerTextView)
        this.button = findViewById<Button>(R.id.buttonRead)


        // Recycling has to come after the last read from ta, because the TypedArray must not be
        // used once it is recycled.
        ta.recycle()
    }

    fun setMyEbook(ebook: Ebook) {
        this.ebook = ebook
        ebook.loadCover(findViewById(R.id.cover))

        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = ebook.title

        val authorTextView = findViewById<TextView>(R.id.authorTextView)
        authorTextView.text = ebook.author

        // Hiding the progress bar and showing the main layout turns the header from its loading
        // state into the filled-in book card.
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE

        val mainLayout = findViewById<LinearLayout>(R.id.mainLayout)
        mainLayout.visibility = View.VISIBLE

        // setOnClickListener replaces any earlier listener, so a later setMyAudiobook call
        // redirects this same button.
        val button = findViewById<Button>(R.id.buttonRead)
        button.setOnClickListener( {
            EbookInfoActivity.startActivity(context, ebook)
        })

        // New title and author text can change the view's size, so a layout pass is requested
        // along with the redraw.
        invalidate()
        requestLayout()
    }

    fun setMyAudiobook(book: Audiobook) {
        this.audiobook = book
        book.loadCover(findViewById<ImageView>(R.id.cover))

        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = book.title

        val authorTextView = findViewById<TextView>(R.id.authorTextView)
        authorTextView.text = book.author

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE

        val mainLayout = findViewById<LinearLayout>(R.id.mainLayout)
        mainLayout.visibility = View.VISIBLE

        val button = findViewById<Button>(R.id.buttonRead)
        button.setOnClickListener( {
            AudiobookInfoActivity.startActivity(context, book)
        })

        invalidate()
        requestLayout()
    }
}
