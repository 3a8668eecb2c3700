/*
 * Fetches Feedbooks Atom feeds with Retrofit and turns each entry into an Ebook that is handed to
 * caller-supplied callbacks. Each public get* method builds its own OkHttpClient and Retrofit
 * instance with the SimpleXML converter against one of two base URLs. It picks an endpoint from
 * the private interface and passes the Call to callRequest, which enqueues it and keeps it in
 * currentCall so cancelCollecting can stop it. On a 200 response each kept entry is mapped and
 * reported through onBookFoundCallback, then onSearchingFinished signals the end. The query and
 * author filter held on the instance shape the no-results message and which entries are kept.
 */
package com.cylelix.books.collector

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cylelix.books.R
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.collector.struct.feedbooks.FeedBookRes
import java.util.Locale
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import timber.log.Timber

class FeedbooksCollector {

    companion object {
        /**
         * Reads the system property on every access, so calling System.setProperty before a get*
         * call redirects the request; otherwise the default is used. Featured and author-id
         * requests use this base. Retrofit rejects a base URL without a trailing slash, so any
         * override must end in one.
         */
        val BASE_URL get() = System.getProperty("books.feedbooks.base_url", "https://catalog.feedbooks.com/")
        /**
         * Base for category, search and popular requests. Like BASE_URL, it falls back to its
         * default when the property is unset, and it is read again on each access.
         */
        val BASE_URL2 get() = System.getProperty("books.feedbooks.base_url2", "https://www.feedbooks.com/books/")

        // Category ids paired with their display names
        fun getCategories(context: Context): List<Pair<String, String>> {
            // The first element is the id sent as the category query parameter by
            // getCategoryBooks. Only one name comes from string resources and the rest are fixed
            // English text, which is why a Context is needed.
            return listOf(
                Pair("FBFIC029000", "Short Stories"),
                Pair("FBFIC028000", "Science Fiction"),
                Pair("FBFIC002000", "Action & Adventure"),
                Pair("FBFIC022000", "Mystery & Detective"),
                Pair("FBFIC009000", "Fantasy"),
                Pair("FBFIC027000", "Romance"),
                Pair("FBFIC015000", context.getString(R.string.cat_horror)),
                Pair("FBFIC033000", "Westerns"),
                Pair("FBFIC014000", "Historical"),
                Pair("FBFIC019000", "Literary"),
                Pair("FBFIC016000", "Humorous"),
                Pair("FBFIC024000", "Occult & Supernatural"),
                Pair("FBDRA000000", "Drama"),
                Pair("FBFIC032000", "War & Military")
            )
        }
    }

    private val TIMEOUT_TIME = 7_000L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by callRequest after each enqueue and read only by cancelCollecting. A newer request
     * replaces it, so only the latest call can be cancelled.
     */
    private var currentCall: Call<FeedBookRes>? = null
    /**
     * Written only by getQueryBooks and quoted by callRequest in the no-results message.
     */
    private var query = ""
    /**
     * Empty means no filtering. Once set, it applies to every later response until it is replaced.
     */
    private var authorFilter = ""
    /**
     * Prefix for the local file names that callRequest substitutes into coverBig.
     */
    val COVERS_SERVER_PREFIX = "http://covers-host.example/audiobooks/covers/"

    interface OnBookFoundCallback {
        fun onBookFound(ebook: Ebook)
    }

    interface OnSearchingFinishedCallback {
        fun onFinished()
        fun onFinishedWithFailure(message: String?)
    }

    /**
     * The no-op default lets requests run before a listener is assigned. Replace it before calling
     * a get* method to receive results.
     */
    var onBookFoundCallback: OnBookFoundCallback = object : OnBookFoundCallback {
        override fun onBookFound(ebook: Ebook) {
        }
    }

    /**
     * onFinished follows the last onBookFound on success and also ends a non-200 response.
     * onFinishedWithFailure reports an empty feed or a transport error that was not a cancel.
     */
    var onSearchingFinished: OnSearchingFinishedCallback = object : OnSearchingFinishedCallback {
        override fun onFinished() {
        }

        override fun onFinishedWithFailure(message: String?) {
        }
    }

    private interface MyApiEndpointInterface {
        @GET("publicdomain/browse/awards.atom?lang=en")
        fun getFeatured(): Call<FeedBookRes>

        @GET("top.atom?lang=en")
        abstract fun getCategory(@Query("category") catId: String): Call<FeedBookRes>

        @GET("search.atom")
        fun getQuery(@Query("query") query: String): Call<FeedBookRes>

        @GET("publicdomain/browse/recent.atom?lang=en")
        fun getAuthorIdQuery(@Query("author_id") authorId: String): Call<FeedBookRes>

        @GET("top.atom")
        fun getPopular(): Call<FeedBookRes>
    }

    /**
     * Uses BASE_URL. It returns as soon as the call is enqueued, and results arrive later through
     * the callbacks.
     */
    fun getFeaturedBooks() {
        val okHttp: OkHttpClient = OkHttpClient()
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttp)
            .addConverterFactory(SimpleXmlConverterFactory.create())
            .build()
        val service = retrofit.create(MyApiEndpointInterface::class.java)
        callRequest(service.getFeatured())
    }

    /**
     * Uses BASE_URL2. The id is normally the first element of a getCategories pair.
     */
    fun getCategoryBooks(catId: String) {
        val okHttp: OkHttpClient = OkHttpClient()
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL2)
            .client(okHttp)
            .addConverterFactory(SimpleXmlConverterFactory.create())
            .build()
        val service = retrofit.create(MyApiEndpointInterface::class.java)
        callRequest(service.getCategory(catId))

    }

    /**
     * Stores the query before enqueueing so the no-results message can quote it. For example, an
     * empty feed for "poe" reports No ebooks found for "poe".
     */
    fun getQueryBooks(query: String) {
        Timber.d("getQueryBooks: $query")
        val okHttp: OkHttpClient = OkHttpClient()
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL2)
            .client(okHttp)
            .addConverterFactory(SimpleXmlConverterFactory.create())
            .build()
        val service = retrofit.create(MyApiEndpointInterface::class.java)
        this.query = query
        callRequest(service.getQuery(query))

    }

    /**
     * The argument is sent as the author_id parameter against BASE_URL, not as free search text.
     */
    fun getAuthorIdBooks(query: String) {
        val okHttp: OkHttpClient = OkHttpClient()
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttp)
            .addConverterFactory(SimpleXmlConverterFactory.create())
            .build()
        val service = retrofit.create(MyApiEndpointInterface::class.java)
        callRequest(service.getAuthorIdQuery(query))
    }

    fun getPopular() {
        val okHttp: OkHttpClient = OkHttpClient()
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL2)
            .client(okHttp)
            .addConverterFactory(SimpleXmlConverterFactory.create())
            .build()
        val service = retrofit.create(MyApiEndpointInterface::class.java)
        callRequest(service.getPopular())
    }

    /**
     * The callback methods run after the response arrives, on Retrofit's callback executor, which
     * on Android is the main thread by default.
     */
    private fun callRequest(call: Call<FeedBookRes>) {

        call.enqueue(object : Callback<FeedBookRes> {

            override fun onResponse(call: Call<FeedBookRes>, response: Response<FeedBookRes>) {

                val statusCode = response.code()
                Timber.d("statusCode = $statusCode")
                if (statusCode == 200) {
                    response.body()?.also { res ->
                        if (res.feedBooks == null || res.feedBooks.size == 0) {
                            // A missing or empty entry list counts as a failure. The return leaves
                            // onResponse, so onFinished is not also called.
                            onSearchingFinished.onFinishedWithFailure("No ebooks found for \"$query\"")
                            Timber.e("No books. Fix it!")
                            return
                        }
                        val size = res.feedBooks.size
                        Timber.d("size = $size")

                        for (book in res.feedBooks) {
                            // Case-insensitive title match; Locale.ROOT keeps the lowercasing
                            // independent of the device language. Skipped entries are never
                            // reported.
                            if (book.title?.toLowerCase(Locale.ROOT)?.contains("kama sutra") == true) {
                                continue
                            }
                            // authors[0] throws on an empty list, and the catch turns that into an
                            // empty name. As a result, authorless entries are dropped whenever a
                            // filter is set.
                            val authorName = try {
                                book.authors[0]?.name ?: ""
                            } catch (e: IndexOutOfBoundsException) {
                                ""
                            }
                            // Case-sensitive substring test: the filter "Doyle" keeps "Arthur
                            // Conan Doyle", but "doyle" would drop it.
                            if (authorFilter.length > 0 && !authorName.contains(authorFilter)) {
                                continue
                            }
                            val ebook = Ebook()
                            // Missing feed fields become empty strings, so these Ebook fields are
                            // never null.
                            ebook.id = book.id ?: ""
                            ebook.title = book.title ?: ""
                            // Uses the same first-author rule as authorName. authorId takes that
                            // author's uri, or an empty string if there is none.
                            if (book.authors.isNotEmpty()) {
                                ebook.author = book.authors[0].name ?: ""
                            }
                            ebook.authorId = book.authors.getOrNull(0)?.uri ?: ""
                            ebook.published = book.published ?: ""
                            ebook.updated = book.updated ?: ""
                            ebook.language = book.language ?: ""
                            ebook.summary = book.summary ?: ""

                            // Labels and terms are appended in step, so index i of categories and
                            // of categoriesIds describes the same category.
                            for (category in book.categories) {
                                ebook.categories.add(category.label)
                                ebook.categoriesIds.add(category.term)
                            }

                            // Each link is the first one whose MIME type contains the text, e.g.
                            // application/epub+zip for epub. A null links list or no match gives
                            // an empty string.
                            ebook.epubLink = book.links?.firstOrNull { it.type.contains("epub") }?.href ?: ""
                            ebook.pdfLink = book.links?.firstOrNull { it.type.contains("pdf") }?.href ?: ""
                            ebook.coverSmall = book.links?.firstOrNull {
                                it.type.contains("image/jpeg") && it.rel.contains("image/thumbnail")
                            }?.href ?: ""
                            // Takes the first JPEG link of any rel, so it equals coverSmall when
                            // the thumbnail is listed first.
                            ebook.coverBig = book.links?.firstOrNull { it.type.contains("image/jpeg") }?.href ?: ""

                            // Swap selected Feedbooks covers for locally hosted ones
                            ebook.coverBig = ebook.coverBig
                                .replace("https://covers.feedbooks.net/book/4570.jpg", "${COVERS_SERVER_PREFIX}japanesebook.jpg")
                                .replace("https://covers.feedbooks.net/book/22.jpg", "${COVERS_SERVER_PREFIX}alicebook.jpg")
                                .replace("https://covers.feedbooks.net/book/168.jpg", "${COVERS_SERVER_PREFIX}artofwarbook.jpg")
                                .replace("https://covers.feedbooks.net/book/38.jpg", "${COVERS_SERVER_PREFIX}crimebook.jpg")
                                .replace("https://covers.feedbooks.net/book/206.jpg", "${COVERS_SERVER_PREFIX}divinebook.jpg")
                                .replace("https://covers.feedbooks.net/book/88.jpg", "${COVERS_SERVER_PREFIX}draculabook.jpg")
                                .replace("https://covers.feedbooks.net/book/5543.jpg", "${COVERS_SERVER_PREFIX}gatsbybook.jpg")
                                .replace("https://covers.feedbooks.net/book/15.jpg", "${COVERS_SERVER_PREFIX}heartbook.jpg")
                                .replace("https://covers.feedbooks.net/book/2962.jpg", "${COVERS_SERVER_PREFIX}iliadbook.jpg")
                                .replace("https://covers.feedbooks.net/book/54.jpg", "${COVERS_SERVER_PREFIX}mobybook.jpg")
                                .replace("https://covers.feedbooks.net/book/52.jpg", "${COVERS_SERVER_PREFIX}prideaudio-2.jpg")
                                .replace("https://covers.feedbooks.net/book/2936.jpg", "${COVERS_SERVER_PREFIX}romeobook.jpg")
                                .replace("https://covers.feedbooks.net/book/57.jpg", "${COVERS_SERVER_PREFIX}sherlockbook.jpg")
                                .replace("https://covers.feedbooks.net/book/1232.jpg", "${COVERS_SERVER_PREFIX}ulyssesbook.jpg")
                                .replace("https://covers.feedbooks.net/book/802.jpg", "${COVERS_SERVER_PREFIX}powerofwordsbook.jpg")
                                .replace("https://covers.feedbooks.net/book/183.jpg", "${COVERS_SERVER_PREFIX}donquichotebook.jpg")
                                .replace("https://covers.feedbooks.net/book/197.jpg", "${COVERS_SERVER_PREFIX}wizardofozbook.jpg")
                                .replace("https://covers.feedbooks.net/book/1715.jpg", "${COVERS_SERVER_PREFIX}scalphunterbook.jpg")
                                .replace("https://covers.feedbooks.net/book/2891.jpg", "${COVERS_SERVER_PREFIX}lupinbook.jpg")
                                .replace("https://covers.feedbooks.net/book/3707.jpg", "${COVERS_SERVER_PREFIX}lupinbook kopia.jpg")
                                .replace("https://covers.feedbooks.net/book/6875.jpg", "${COVERS_SERVER_PREFIX}twelveyearsbook.jpg")
                                .replace("https://covers.feedbooks.net/book/71.jpg", "${COVERS_SERVER_PREFIX}huckleberrybook.jpg")
                                .replace("https://covers.feedbooks.net/book/3413.jpg", "${COVERS_SERVER_PREFIX}peterpanbook.jpg")
                                .replace("https://covers.feedbooks.net/book/5315.jpg", "${COVERS_SERVER_PREFIX}mediationsbook.jpg")
                                .replace("https://covers.feedbooks.net/book/1769.jpg", "${COVERS_SERVER_PREFIX}rulesforwritingbook.jpg")
                            // Called once per kept entry, in feed order, before onFinished.
                            onBookFoundCallback.onBookFound(ebook)
                        }
                        onSearchingFinished.onFinished()
                    }
                } else {
                    Timber.e("${response.message()} $statusCode")
                    // A non-200 status is logged and ends the search as a normal finish with no
                    // books, not as a failure.
                    onSearchingFinished.onFinished()
                }
            }

            override fun onFailure(call: Call<FeedBookRes>, t: Throwable) {
                // A call stopped through cancelCollecting also lands here. isCanceled suppresses
                // the failure report, so no finish callback fires after a cancel.
                if (!call.isCanceled) onSearchingFinished.onFinishedWithFailure(t.message)
                t.printStackTrace()
            }
        })
        currentCall = call
    }

    fun cancelCollecting() {
        // Does nothing if no request has been made yet.
        currentCall?.cancel()
    }

    /**
     * Applies to every response processed after this call, including one for a request already in
     * flight.
     */
    fun setAuthorFilter(author: String) {
        authorFilter = author
    }
}
