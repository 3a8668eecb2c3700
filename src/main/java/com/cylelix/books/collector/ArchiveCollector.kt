/*
 * Runs audiobook searches against an archive search service and turns each hit into an `Audiobook`
 * with chapters. A public `get*` method sends an asynchronous list request whose results are item
 * identifiers. `callRequest` then fetches each item's metadata on its own thread, and a waiter
 * thread reports the end of the search. Books and the finish signal are posted to the main looper
 * through the two callback fields, so set those before starting a search. `currentCall` holds the
 * latest list request, which `cancelCollecting` cancels; the cancel checks then suppress that
 * search's later books and its finish report.
 */
package com.cylelix.books.collector

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.cylelix.books.R
import com.cylelix.books.collector.struct.archive.ArchiveResults
import com.cylelix.books.collector.struct.archive.book.AudiobookDetails
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.Chapter
import com.socks.library.KLog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

import timber.log.Timber

class ArchiveCollector {

    /**
     * Milliseconds the waiter thread in `callRequest` waits on each detail thread through `join`
     * before moving on.
     */
    internal val TIMEOUT_TIME = 7000L
    /**
     * Bound to the main looper, so every `post` from the worker threads runs the callback on the
     * UI thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Base for the hard-coded cover file names returned by `getCover`.
     */
    val COVERS_SERVER_PREFIX = "http://covers-host.example/audiobooks/covers/"

    /**
     * Starts as a no-op so the collector can report without null checks; callers replace it before
     * starting a search.
     */
    var onBookFoundCallback: OnBookFoundCallback = object : OnBookFoundCallback {
        override fun onBookFound(audiobook: Audiobook) {
        }
    }

    var onSearchingFinished: OnSearchingFinishedCallback = object : OnSearchingFinishedCallback {
        override fun onAudiobookSearchingFinishedWithFailure(message: String?) {
        }

        override fun onAudiobookSearchingFinished() {
        }
    }

    /**
     * The most recently enqueued list request, read by `cancelCollecting` and used as the default
     * `call` of `getAudiobookDetails`.
     */
    private var currentCall: Call<ArchiveResults>? = null

    /**
     * Each search method builds a fresh Retrofit service, so a change to `BASE_URL` takes effect
     * on the next search.
     */
    fun getNewAudiobooks(page: Int) {
        val service = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ArchiveCollector.MyApiEndpointInterface::class.java)

        // `page` is sent as a query parameter next to the fixed 25-row query in
        // `getNewReviewedIds`.
        callRequest(service.getNewReviewedIds(page))
    }

    fun getPopularAudiobooks(page: Int) {
        val service = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ArchiveCollector.MyApiEndpointInterface::class.java)

        callRequest(service.getPopularIds(page))
    }

    fun getAuthorAudiobooks(author: String) {
        val service = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ArchiveCollector.MyApiEndpointInterface::class.java)

        // For example, author "Twain" gives "subject:(librivox) AND creator:(Twain) AND
        // mediatype:(audio)", which Retrofit then URL-encodes as the `q` parameter.
        var q = "subject:(librivox) AND creator:($author) AND mediatype:(audio)"
        callRequest(service.getFromTermIds(q))
    }

    fun getGenreAudiobooks(genre: String) {
        val service = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ArchiveCollector.MyApiEndpointInterface::class.java)

        // Same pattern as the author query, with the genre matched against the subject field
        // instead of the creator.
        var q = "subject:(librivox) AND subject:($genre) AND mediatype:(audio)"
        callRequest(service.getFromTermIds(q))
    }

    fun getSearchTermAudiobooks(term: String) {
        val service = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ArchiveCollector.MyApiEndpointInterface::class.java)

        // The term is placed in parentheses without a field name, so it is matched across fields
        // rather than against a single one.
        var q = "subject:(librivox) AND ($term) AND mediatype:(audio)"
        callRequest(service.getFromTermIds(q))
    }

    /**
     * Enqueues the list request asynchronously; on Android, Retrofit delivers `onResponse` and
     * `onFailure` on the main thread.
     */
    private fun callRequest(callRequest: Call<ArchiveResults>) {
        callRequest.enqueue(object : Callback<ArchiveResults> {
            override fun onResponse(call: Call<ArchiveResults>, response: Response<ArchiveResults>) {
                val code = response.code()
                // Any status other than 200 ends the search with a failure report, and no detail
                // requests are made.
                if (code != 200) {
                    KLog.e("", "${response.message()} $code")
                    onSearchingFinished.onAudiobookSearchingFinishedWithFailure("Status code: $code")
                    return
                }
                val results: ArchiveResults? = response.body()
                // A parsed body without its `response` part is treated as a failure, as is a
                // missing body.
                if (results == null || results.response == null) {
                    onSearchingFinished.onAudiobookSearchingFinishedWithFailure("Empty response")
                    return
                }

                val threadList = ArrayList<Thread>()
                val response = results.response
                // One thread per non-null document, so a 25-row page can start up to 25 metadata
                // requests at once.
                for (doc in response.docs) {
                    doc ?: continue

                    val thread = Thread(Runnable {
                        // The list request's `call` is passed on, so each book is tied to this
                        // search's cancel state and not to whatever `currentCall` holds later.
                        getAudiobookDetails(doc.identifier, call)
                    })
                    threadList.add(thread)
                    thread.start()
                }

                // The waiter joins each thread in turn with its own timeout, so for n threads the
                // wait is at most n × 7 s. Threads still running after their timeout are not
                // stopped.
                Thread(Runnable {
                    for (thread in threadList) {
                        thread.join(TIMEOUT_TIME)
                    }

                    handler.post {
                        // The finish report is skipped for a cancelled search, so a cancelled
                        // search reports neither success nor failure.
                        if (!call.isCanceled) onSearchingFinished.onAudiobookSearchingFinished()
                    }
                }).start()
            }

            override fun onFailure(call: Call<ArchiveResults>, t: Throwable) {
                t.printStackTrace()
                // A cancelled call also arrives here; the check keeps a cancel from showing up as
                // a failure.
                if (!call.isCanceled) onSearchingFinished.onAudiobookSearchingFinishedWithFailure(t.message)
            }
        })

        // Stored after enqueueing, so only the latest search can be cancelled through
        // `cancelCollecting`.
        currentCall = callRequest
    }

    /* Loads one audiobook and reports it if it has 128Kbps MP3 chapters */
    internal fun getAudiobookDetails(id: String, call: Call<ArchiveResults>? = currentCall) {
        // The request below uses blocking `execute()`, so this method must run off the main
        // thread, as it does from the threads started in `callRequest`.
        val service = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ArchiveCollector.MyApiEndpointInterface::class.java)

        val audiobookDetails: Call<AudiobookDetails> = service.getAudiobookDetails(id)
        val response: Response<AudiobookDetails>
        try {
            // Any exception, whether from the network or from parsing, ends this book quietly with
            // nothing reported.
            response = audiobookDetails.execute()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        val code = response.code()
        if (code != 200) {
            KLog.e("", "${response.message()} $code")
            return
        }

        val details = response.body()!!
        val audiobook = Audiobook()
        // Missing metadata fields become empty strings, so every `Audiobook` string field set here
        // is non-null.
        audiobook.title = details.metadata?.title ?: ""
        audiobook.author = details.metadata?.creator ?: ""
        //Get the 1st category that doesn't include any of these words
        val dontWORD = arrayOf(
                "libri",
                "audio",
                "litera",
                "play",
                "fiction"
        )
        // A subject that is not a single String becomes "". Example: "Librivox; Fiction, Poetry"
        // splits into "Librivox", " Fiction" and " Poetry"; the first two contain excluded words,
        // so the category becomes "Poetry". If every part is excluded, the category stays unset.
        for (subject in (details.metadata?.subject as? String ?: "").split("[,;]".toRegex())) {
            // The check ignores case and matches substrings, so "Audiobooks" is excluded through
            // "audio".
            if (dontWORD.any { subject.contains(it, true) }) {
                continue
            }

            audiobook.category = subject.trim()
            break
        }
        audiobook.description = details.metadata?.description ?: ""
        audiobook.year = details.metadata?.year ?: ""
        audiobook.totalTime = details.metadata?.runtime ?: ""
        audiobook.id = id
        audiobook.site = "Librivox"

        // Sets the cover URL and fills `chapters` with the files whose format matches "128Kbps
        // MP3".
        populateFiles(audiobook, details, "128Kbps MP3")

        // Books with no matching chapter are never reported.
        if (audiobook.chapters.isNotEmpty()) {
            // Callbacks are posted to the main looper, so listeners always run on the UI thread. A
            // book of a cancelled search is dropped, even when a newer search has started since.
            handler.post {
                if (call?.isCanceled != true) onBookFoundCallback.onBookFound(audiobook)
            }
        }
    }

    private fun populateFiles(audiobook: Audiobook, audiobookDetails: AudiobookDetails, audioFormat: String) {
        // The filter ignores case, so "128kbps mp3" also passes.
        val files = audiobookDetails.files.filter { it.format.equals(audioFormat, true) }
        // Sets the cover first; the image branches of the `when` below can overwrite it.
        audiobook.coverUrl = getCover(audiobookDetails)

        for (file in files) {
            val audioURL = StringBuilder("https://")
                    .append(audiobookDetails.d1)
                    .append(audiobookDetails.dir)
                    .append("/")
                    .append(file.name)

            // Branches compare the format exactly, with case, unlike the filter above.
            when (file.format) {
                audioFormat -> {
                    val chapter = Chapter().also {
                        it.audiobook = audiobook
                        it.audioURL = audioURL.toString()
                        it.title = file.title ?: ""
                        it.totalTime = file.mtime ?: ""
                        // Example: `mtime` "1500000" gives 1500.
                        it.totalTimeMs = (file.mtime?.toLong() ?: 0L) / 1000
                        it.size = file.size ?: ""
                        it.trackNum = file.track ?: ""
                        it.format = file.format ?: ""
                    }

                    // Chapters are added in the order the files appear in the metadata.
                    audiobook.chapters.add(chapter)
                }
                "JPEG" -> audiobook.coverUrl = audioURL.toString()
                "JPEG Thumb" -> {
                    audiobook.coverUrlSmall = audioURL.toString()
                    Timber.e("title ${audiobook.title}")
                    Timber.e("cover url ${audiobook.coverUrl}")
                    Timber.e("file format ${file.format}")
                }
                "Item Image" -> audiobook.coverUrl = audioURL.toString()
            }
        }
    }

    /**
     * Hard-coded titles must match metadata.title exactly and win over any image in the item.
     * Otherwise "JPEG Thumb" is preferred over "JPEG", then "Item Image", and "" is returned when
     * none exists.
     */
    private fun getCover(audiobookDetails: AudiobookDetails): String {
        when (audiobookDetails.metadata?.title) {
            "The Meditations of the Emperor Marcus Aurelius Antoninus" -> return COVERS_SERVER_PREFIX + "mediationsaudio.jpg"
            "Alice's Adventures in Wonderland" -> return COVERS_SERVER_PREFIX + "aliceaudio.jpg"
            "Pride and Prejudice (version 3)" -> return COVERS_SERVER_PREFIX + "prideaudio.jpg"
            "Dracula" -> return COVERS_SERVER_PREFIX + "draculaaudio.jpg"
            "Twelve Years a Slave" -> return COVERS_SERVER_PREFIX + "twelveyearsaudio.jpg"
            "Adventures of Huckleberry Finn (version 2)" -> return COVERS_SERVER_PREFIX + "huckleberryaudio.jpg"
            "Adventures of Huckleberry Finn (version 4)" -> return COVERS_SERVER_PREFIX + "huckleberryaudio.jpg"
            "The Divine Comedy" -> return COVERS_SERVER_PREFIX + "divineaudio.jpg"
            "Japanese Fairy Tales" -> return COVERS_SERVER_PREFIX + "japaneseaudio.jpg"
            "The Iliad" -> return COVERS_SERVER_PREFIX + "iliadaudio.jpg"
            "Peter Pan" -> return COVERS_SERVER_PREFIX + "peterpanaudio.jpg"
            "The Wonderful Wizard of Oz" -> return COVERS_SERVER_PREFIX + "wizardofozaudio.jpg"
            "Moby Dick, or the Whale" -> return COVERS_SERVER_PREFIX + "mobyaudio.jpg"
            "Arsène Lupin" -> return COVERS_SERVER_PREFIX + "lupinaudio.jpg"
            "The Scalp Hunters" -> return COVERS_SERVER_PREFIX + "scalphunteraudio.jpg"
            "Alice's Adventures in Wonderland, by Lewis Carroll" -> return COVERS_SERVER_PREFIX + "aliceaudio.jpg"
            "The Art of War" -> return COVERS_SERVER_PREFIX + "artofwaraudio.jpg"
            "Heart of Darkness" -> return COVERS_SERVER_PREFIX + "heartaudio.jpg"
            "A Study in Scarlet" -> return COVERS_SERVER_PREFIX + "sherlockaudio.jpg"
            "Pride and Prejudice" -> return COVERS_SERVER_PREFIX + "prideaudio.jpg"
            "Adventures of Huckleberry Finn" -> return COVERS_SERVER_PREFIX + "huckleberryaudio.jpg"
            "Ulysses" -> return COVERS_SERVER_PREFIX + "ulyssesaudio.jpg"
            "Crime and Punishment" -> return COVERS_SERVER_PREFIX + "crimeaudio.jpg"
            "Don Quixote - Vol. 1" -> return COVERS_SERVER_PREFIX + "donquichoteaudio.jpg"
            "Don Quixote - Vol. 2" -> return COVERS_SERVER_PREFIX + "donquichoteaudio.jpg"
            "The Power of Words by Edgar Allan Poe (in Short Story Collection Vol. 080)" -> return COVERS_SERVER_PREFIX + "powerofwordsaudio.jpg"
            "Romeo and Juliet" -> return COVERS_SERVER_PREFIX + "romeoaudio.jpg"
        }

        // Each lookup ignores case and takes the first file of that format in the metadata order.
        val smallCover = audiobookDetails.files.firstOrNull {
            it.format.equals("JPEG Thumb", true)
        }
        val itemImage = audiobookDetails.files.firstOrNull {
            it.format.equals("Item Image", true)
        }
        // "Item Image" is used only when no "JPEG" file exists.
        val cover = audiobookDetails.files.firstOrNull {
            it.format.equals("JPEG", true)
        } ?: itemImage

        // Example: an item with "JPEG" and "Item Image" files but no thumb gets the "JPEG" URL,
        // built as in `populateFiles`.
        return if (smallCover != null) {
            val coverUrl = StringBuilder("https://")
                    .append(audiobookDetails.d1)
                    .append(audiobookDetails.dir)
                    .append("/")
                    .append(smallCover.name).toString()
            coverUrl
        } else if (cover != null) {
            val coverUrl = StringBuilder("https://")
                    .append(audiobookDetails.d1)
                    .append(audiobookDetails.dir)
                    .append("/")
                    .append(cover.name).toString()
            coverUrl
        } else { "" }
    }

    /**
     * Cancels only the list request. Detail threads keep running, but the `isCanceled` checks drop
     * their books and the finish report.
     */
    fun cancelCollecting() {
        currentCall?.cancel()
    }

    /**
     * Paths are relative to `BASE_URL`. The two list endpoints return 25 identifiers per page,
     * sorted by review date or by downloads, newest or most first.
     */
    private interface MyApiEndpointInterface {

        @GET("metadata/{id}")
        fun getAudiobookDetails(@Path(value = "id") id: String): Call<AudiobookDetails>

        @GET("advancedsearch.php?q=subject:(librivox) AND mediatype:(audio)&fl%5B%5D=identifier&sort[]=reviewdate+desc&sort[]=&sort[]=&rows=25&output=json")
        fun getNewReviewedIds(@Query("page") page: Int): Call<ArchiveResults>

        @GET("advancedsearch.php?q=subject:(librivox) AND mediatype:(audio)&fl[]=identifier&sort[]=-downloads&sort[]=&sort[]=&rows=25&output=json")
        fun getPopularIds(@Query("page") page: Int): Call<ArchiveResults>

        /**
         * Has no `rows` or `page` parameter, so the server's default row count applies and only
         * the first page is fetched.
         */
        @GET("advancedsearch.php?fl[]=identifier&sort[]=-downloads&sort[]=&sort[]=&output=json")
        fun getFromTermIds(@Query("q") q: String): Call<ArchiveResults>
    }

    /**
     * Called on the main thread once for each book that has chapters.
     */
    interface OnBookFoundCallback {
        fun onBookFound(audiobook: Audiobook)
    }

    /**
     * Only one of these two methods is called per search, and neither is called for a cancelled
     * search.
     */
    interface OnSearchingFinishedCallback {
        fun onAudiobookSearchingFinished()
        fun onAudiobookSearchingFinishedWithFailure(message: String?)
    }

    companion object {
        /**
         * Read from a system property on each access and defaulting to archive.org, so setting the
         * property redirects later requests.
         */
        val BASE_URL get() = System.getProperty("books.archive.base_url", "https://archive.org/")

        /**
         * Each pair holds a fixed English word and the label from a string resource, localized
         * through the given `context`.
         */
        fun getCategories(context: Context): List<Pair<String, String>> {
            return listOf(
                    Pair("Art", context.getString(R.string.cat_art)),
                    Pair("Adventure", context.getString(R.string.cat_adv)),
                    Pair("Action", context.getString(R.string.cat_act)),
                    Pair("Family", context.getString(R.string.cat_fam)),
                    Pair("Poetry", context.getString(R.string.cat_poet)),
                    Pair("Religion", context.getString(R.string.cat_rel)),
                    Pair("School", context.getString(R.string.cat_school)),
                    Pair("Short", context.getString(R.string.cat_short)),
                    Pair("Science", context.getString(R.string.cat_science)),
                    Pair("Travel", context.getString(R.string.cat_travel)),
                    Pair("Comedy", context.getString(R.string.cat_comedy)),
                    Pair("Humorous", context.getString(R.string.cat_humor)),
                    Pair("Drama", context.getString(R.string.cat_drama)),
                    Pair("Epic", context.getString(R.string.cat_epic)),
                    Pair("Lyric", context.getString(R.string.cat_lyric)),
                    Pair("Romance", context.getString(R.string.cat_romance)),
                    Pair("Western", context.getString(R.string.cat_western)),
                    Pair("History", context.getString(R.string.cat_history)),
                    Pair("Horror", context.getString(R.string.cat_horror)),
                    Pair("Mystery", context.getString(R.string.cat_mystery)),
                    Pair("Children", context.getString(R.string.cat_children))
            )
        }
    }
}
