/*
 * Stores one audiobook's metadata and chapter list as a Realm object, and loads its cover into an
 * ImageView or Picasso Target, showing the bundled placeholder while loading. The cover loaders
 * choose between two URLs in opposite orders: the thumbnail loader tries coverUrlSmall first, and
 * the full-size loaders try coverUrl first. When both URLs are empty, every loader shows the
 * placeholder drawable. Identity rests on id alone, so two instances with the same id are equal
 * and hash alike.
 */
package com.cylelix.books.struct

import android.app.Activity
import android.text.Html
import android.widget.ImageView
import com.cylelix.books.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Audiobook : RealmObject() {
    /**
     * Primary key, and the only field that equals and hashCode read.
     */
    @PrimaryKey
    var id: String = ""

    var title: String = ""

    var author: String = ""

    var description: String = ""

    var language: String = "English"

    var year: String = ""

    var totalTime: String = ""

    var site: String = ""

    var sourceText: String = ""

    var coverUrl: String = ""

    var coverUrlSmall: String = ""

    var JSONAdress: String = ""

    var url: String = ""

    var chapters: RealmList<Chapter> = RealmList()

    var category: String = ""

    open var lastOpenDate: Long = 0

    val formattedDescription: String
        get() {
            // Newlines become <br> before parsing because Html.fromHtml treats a raw newline as
            // ordinary whitespace. The result is plain text with tags stripped, so "a\nb" becomes
            // "a<br>b" and then comes back as text with a line break between a and b.
            var value = description
            value = value.replace("\n", "<br>")
            @Suppress("DEPRECATION")
            return Html.fromHtml(value).toString()
        }

    /**
     * Picks the small URL first and loads it unscaled. Only the full-size fallback gets fit(),
     * which scales the image to the ImageView's measured bounds.
     */
    fun loadCoverSmall(cover: ImageView?) {
        if (!coverUrlSmall.isEmpty()) {
            Picasso.get()
                    .load(coverUrlSmall)
                    .placeholder(R.drawable.audiobook_placeholder)
                    .into(cover)
        } else if (!coverUrl.isEmpty()) {
            Picasso.get()
                    .load(coverUrl)
                    .placeholder(R.drawable.audiobook_placeholder)
                    .fit()
                    .into(cover)
        } else {
            Picasso.get()
                    .load(R.drawable.audiobook_placeholder)
                    .into(cover)
        }
    }

    fun loadCover(cover: ImageView?, activity: Activity) {
        // Uses the window's decor view width. Before layout this can be 0, and the overload below
        // then skips resizing.
        loadCover(cover, activity.window.decorView.width)
    }

    /**
     * Prefers the full-size URL and falls back to the small one.
     */
    fun loadCover(cover: ImageView?, width: Int = 0) {
        if (!coverUrl.isEmpty()) {
            val creator = Picasso.get()
                    .load(coverUrl)
                    .placeholder(R.drawable.audiobook_placeholder)

            if (width > 0) {
                // A height of 0 keeps the aspect ratio. onlyScaleDown stops narrower images from
                // being enlarged, so with width 1080 a 600px-wide cover stays 600px.
                creator.resize(width, 0)
                creator.onlyScaleDown()
            }

            creator.into(cover)
        } else if (!coverUrlSmall.isEmpty()) {
            Picasso.get()
                    .load(coverUrlSmall)
                    .placeholder(R.drawable.audiobook_placeholder)
                    .into(cover)
        } else {
            Picasso.get()
                    .load(R.drawable.audiobook_placeholder)
                    .into(cover)
        }
    }

    /**
     * Same URL choice and resizing as the ImageView overload, but delivers the result to a Picasso
     * Target.
     */
    fun loadCover(target: Target, width: Int = 0) {
        if (!coverUrl.isEmpty()) {
            val creator = Picasso.get()
                    .load(coverUrl)
                    .placeholder(R.drawable.audiobook_placeholder)

            if (width > 0) {
                creator.resize(width, 0)
                creator.onlyScaleDown()
            }

            creator.into(target)
        } else if (!coverUrlSmall.isEmpty()) {
            Picasso.get()
                    .load(coverUrlSmall)
                    .placeholder(R.drawable.audiobook_placeholder)
                    .into(target)
        } else {
            Picasso.get()
                    .load(R.drawable.audiobook_placeholder)
                    .into(target)
        }
    }

    /**
     * Same preference order as loadCover, returning an empty string when neither URL is set.
     */
    val coverUrlBig: String
        get() =
            if (!coverUrl.isEmpty()) coverUrl
            else if (!coverUrlSmall.isEmpty()) coverUrlSmall
            else ""

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is Audiobook && id == other.id
    }

    /**
     * Re-assigns the declared defaults. lastOpenDate is not touched here and keeps its declared 0.
     */
    init {
        id = ""
        title = ""
        author = ""
        description = ""
        language = "English"
        year = ""
        totalTime = ""
        site = ""
        sourceText = ""
        coverUrl = ""
        coverUrlSmall = ""
        JSONAdress = ""
        url = ""
        chapters = RealmList()
        category = ""
    }
}
