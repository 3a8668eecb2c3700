// Stand-in for FolioReader's reader screen (not the real library): shows the EPUB's spine chapters
// as plain text, one TextView each, in a ScrollView. The reading position is kept as the cfi string
// "<spine index>/<scroll offset in px within that chapter>", restored from FolioReader's
// ReadLocator, reported to its ReadLocatorListener on pause, and the OnClosedListener is told when
// the screen finishes.
package com.folioreader

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Xml
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.folioreader.model.locators.ReadLocator
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.util.zip.ZipFile

class ReaderActivity : Activity() {
    private lateinit var scrollView: ScrollView
    private lateinit var chapters: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chapters = LinearLayout(this)
        chapters.orientation = LinearLayout.VERTICAL
        for (text in readChapters(intent.getStringExtra(EXTRA_PATH)!!)) {
            val view = TextView(this)
            view.text = text
            view.setPadding(32, 32, 32, 32)
            chapters.addView(view)
        }
        scrollView = ScrollView(this)
        scrollView.addView(chapters)
        setContentView(scrollView)

        val position = FolioReader.get().readLocator?.locations?.cfi?.split('/')?.mapNotNull { it.toIntOrNull() }
        if (position?.size == 2) {
            scrollView.post { chapters.getChildAt(position[0])?.let { scrollView.scrollTo(0, it.top + position[1]) } }
        }
    }

    override fun onPause() {
        super.onPause()
        var index = maxOf(chapters.childCount - 1, 0)
        while (index > 0 && chapters.getChildAt(index).top > scrollView.scrollY) index--
        val offset = scrollView.scrollY - (chapters.getChildAt(index)?.top ?: 0)
        val reader = FolioReader.get()
        val locator = ReadLocator(ReadLocator.Locations("$index/$offset"))
        reader.readLocator = locator
        reader.readLocatorListener?.saveReadLocator(locator)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) FolioReader.get().onClosedListener?.onFolioReaderClosed()
    }

    /** container.xml names the OPF; its spine lists manifest ids whose hrefs are the chapters. */
    private fun readChapters(path: String): List<String> = ZipFile(path).use { zip ->
        fun read(name: String) = zip.getInputStream(zip.getEntry(name)).bufferedReader().use { it.readText() }
        val opfPath = startTags(read("META-INF/container.xml")).first { it.first == "rootfile" }.second["full-path"]!!
        val opf = startTags(read(opfPath))
        val hrefs = opf.filter { it.first == "item" }.associate { it.second["id"] to it.second["href"] }
        val dir = opfPath.substringBeforeLast('/', "")
        opf.filter { it.first == "itemref" }.mapNotNull { hrefs[it.second["idref"]] }.map { href ->
            val xhtml = read(if (dir.isEmpty()) Uri.decode(href) else dir + "/" + Uri.decode(href))
            val body = xhtml.substringAfter("<body").substringAfter('>').substringBefore("</body>")
            Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        }
    }

    /** The start tags of an XML text in order: local name and attributes by local name. */
    private fun startTags(xml: String): List<Pair<String, Map<String, String>>> {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        val tags = ArrayList<Pair<String, Map<String, String>>>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                val attributes = (0 until parser.attributeCount).associate {
                    parser.getAttributeName(it).substringAfter(':') to parser.getAttributeValue(it)
                }
                tags.add(parser.name.substringAfter(':') to attributes)
            }
        }
        return tags
    }

    companion object {
        const val EXTRA_PATH = "com.folioreader.path"
    }
}
