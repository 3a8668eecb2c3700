// Stands in for archive.org (advancedsearch.php, metadata/{id}, item files) and Feedbooks (Atom
// catalogue feeds, EPUB files, covers): a local HTTP + HTTPS server answering from catalogue.json.
package catalogue

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class AudioItem(val id: String, val title: String, val creator: String, val subject: String, val year: String,
                val downloads: Int, val reviewdate: String, val description: String, val chapters: List<String>)

class TextChapter(val title: String, val text: String)

class EbookItem(val id: String, val title: String, val author: String, val authorId: String, val published: String,
                val updated: String, val language: String, val downloads: Int, val award: Boolean,
                val categories: List<String>, val summary: String, val chapters: List<TextChapter>)

class Catalogue(val audiobooks: List<AudioItem>, val categories: Map<String, String>, val ebooks: List<EbookItem>)

/**
 * Serves the same paths over plain HTTP (base URLs below) and HTTPS (tlsHost, given to the app as
 * archive.org's "d1", since the app builds chapter and cover URLs as https://{d1}{dir}/{name}).
 * [dir] holds catalogue.json and catalogue.p12 (the self-signed key, password "catalogue").
 */
class CatalogueServer(private val dir: File = File("stubs/catalogue")) {
    val data: Catalogue = File(dir, "catalogue.json").reader().use { Gson().fromJson(it, Catalogue::class.java) }
    private var http: HttpServer? = null
    private var https: HttpsServer? = null
    private var pool: ExecutorService? = null

    val httpBase get() = "http://127.0.0.1:${http!!.address.port}"
    val tlsHost get() = "127.0.0.1:${https!!.address.port}"
    /** For ArchiveCollector.BASE_URL. */
    val archiveBaseUrl get() = "$httpBase/archive/"
    /** For FeedbooksCollector.BASE_URL (catalog host) and BASE_URL2 (books path); any prefix under /feedbooks/ works. */
    val feedbooksBaseUrl get() = "$httpBase/feedbooks/catalog/"
    val feedbooksBaseUrl2 get() = "$httpBase/feedbooks/books/"

    fun start(httpPort: Int = 0, httpsPort: Int = 0): CatalogueServer {
        val store = File(dir, "catalogue.p12").absoluteFile
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val serverTls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        // Runs the JDK TLS classes' one-time set-up now: it fails if it first runs after Robolectric
        // has made Conscrypt the first security provider.
        serverTls.createSSLEngine()
        trust(store, keys)
        val loopback = InetAddress.getByName("127.0.0.1")
        pool = Executors.newCachedThreadPool()
        http = HttpServer.create(InetSocketAddress(loopback, httpPort), 0)
        https = HttpsServer.create(InetSocketAddress(loopback, httpsPort), 0).apply { httpsConfigurator = HttpsConfigurator(serverTls) }
        for (server in listOf(http!!, https!!)) {
            server.createContext("/") { handle(it) }
            server.executor = pool
            server.start()
        }
        return this
    }

    fun stop() {
        http?.stop(0)
        https?.stop(0)
        pool?.shutdownNow()
    }

    /**
     * Makes this JVM's TLS clients trust the self-signed certificate: OkHttp reads the trust store
     * properties each time a client is built, HttpsURLConnection (ExoPlayer) takes the default factory.
     */
    private fun trust(store: File, keys: KeyStore) {
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        val client = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        SSLContext.setDefault(client)
        HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val params = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.map {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            send(ex, when {
                path == "/archive/advancedsearch.php" -> search(params)
                path.startsWith("/archive/metadata/") -> metadata(path.removePrefix("/archive/metadata/"))
                path.startsWith("/archive/download/") -> archiveFile(path.removePrefix("/archive/download/"))
                path.startsWith("/feedbooks/") -> feedbooks(path.removePrefix("/feedbooks/"), params)
                else -> null
            })
        } catch (e: Exception) {
            e.printStackTrace()
            ex.sendResponseHeaders(500, -1)
        } finally {
            ex.close()
        }
    }

    /** Sends [reply] (content type to body), honouring a "Range: bytes=a-b" header; null is 404. */
    private fun send(ex: HttpExchange, reply: Pair<String, ByteArray>?) {
        if (reply == null) return ex.sendResponseHeaders(404, -1)
        val (type, body) = reply
        // Only a single "bytes=first-[last]" range is read; a suffix range such as "bytes=-500"
        // does not match the pattern, so it gets the whole body with 200, where an HTTP server
        // would send the last 500 bytes.
        val range = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        val from = range?.groupValues?.get(1)?.toInt()?.coerceAtMost(body.size) ?: 0
        val to = range?.groupValues?.get(2)?.toIntOrNull()?.plus(1)?.coerceAtMost(body.size) ?: body.size
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-${to - 1}/${body.size}")
        // A range that starts at or past the end (bytes=900- on an 800-byte body gives from = to =
        // 800) gets 206, Content-Range "bytes 800-799/800" and no body here, where HTTP answers
        // such a range with 416.
        val length = if (to <= from || ex.requestMethod == "HEAD") -1L else (to - from).toLong()
        ex.sendResponseHeaders(if (range != null) 206 else 200, length)
        if (length > 0) ex.responseBody.write(body, from, to - from)
    }

    private fun List<Pair<String, String>>.last(name: String) = lastOrNull { it.first == name }?.second

    private fun words(text: String) = text.lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /** True when every word of [terms] is a word of [text] (archive.org and Feedbooks search alike). */
    private fun has(text: String?, terms: String) = text != null && words(text).let { all -> words(terms).all { it in all } }

    // ---- archive.org ----

    /** q is "clause AND clause ...", each clause "field:(words)" or free words in any field. */
    private fun search(params: List<Pair<String, String>>): Pair<String, ByteArray> {
        val q = params.last("q") ?: ""
        val clauses = ArrayList<String>()
        var depth = 0
        var start = 0
        for (i in q.indices) {
            if (q[i] == '(') depth++ else if (q[i] == ')') depth--
            if (depth == 0 && q.startsWith(" AND ", i)) {
                clauses.add(q.substring(start, i))
                start = i + 5
            }
        }
        clauses.add(q.substring(start))
        var hits = data.audiobooks.filter { book ->
            clauses.all { clause ->
                val field = Regex("^\\s*(\\w+):(.*)").find(clause)
                val text = when (field?.groupValues?.get(1)) {
                    null -> "${book.title} ${book.creator} ${book.subject} ${book.description}"
                    "subject" -> book.subject
                    "creator" -> book.creator
                    "title" -> book.title
                    "description" -> book.description
                    "identifier" -> book.id
                    "year" -> book.year
                    "mediatype" -> "audio"
                    else -> null
                }
                // A clause on any field outside the list above, such as collection:(...), gets
                // null text and so matches no item here, while archive.org searches its other
                // fields too.
                has(text, field?.groupValues?.get(2) ?: clause)
            }
        }
        // Only the first non-empty sort[] entry is used, and only downloads, reviewdate and title
        // change the order; any other key keeps catalogue order, whereas archive.org applies
        // several sort keys and sorts on many more fields.
        val sort = params.filter { it.first == "sort[]" }.map { it.second.trim() }.firstOrNull { it.isNotEmpty() } ?: ""
        val descending = sort.startsWith("-") || sort.endsWith(" desc")
        when (sort.removePrefix("-").substringBefore(" ")) {
            "downloads" -> hits = hits.sortedBy { it.downloads }
            "reviewdate" -> hits = hits.sortedBy { it.reviewdate }
            "title" -> hits = hits.sortedBy { it.title }
        }
        if (descending) hits = hits.reversed()
        val rows = params.last("rows")?.toIntOrNull() ?: 50
        val first = ((params.last("page")?.toIntOrNull() ?: 1) - 1) * rows
        val fields = params.filter { it.first == "fl[]" }.map { it.second }
        // Each doc holds at most these five fields, whatever fl[] names, where archive.org returns
        // any requested field it holds; an empty fl[] list gives all five.
        val docs = hits.drop(first).take(rows).map { book ->
            mapOf("identifier" to book.id, "title" to book.title, "creator" to book.creator, "downloads" to book.downloads,
                    "reviewdate" to book.reviewdate + "T00:00:00Z").filterKeys { fields.isEmpty() || it in fields }
        }
        return json(mapOf(
                "responseHeader" to mapOf("status" to 0, "params" to mapOf("query" to q, "sort" to sort, "rows" to rows, "start" to first)),
                "response" to mapOf("numFound" to hits.size, "start" to first, "docs" to docs)))
    }

    private fun seconds(track: Int) = track + 2

    private fun chapterName(id: String, track: Int) = String.format(Locale.ROOT, "%s_%02d.mp3", id, track + 1)

    /** An unknown identifier gets "{}", as archive.org answers. */
    private fun metadata(id: String): Pair<String, ByteArray> {
        val book = data.audiobooks.find { it.id == id } ?: return json(emptyMap<String, Any>())
        val mtime = LocalDate.parse(book.reviewdate).atStartOfDay(ZoneOffset.UTC).toEpochSecond().toString()
        // The file list has only the chapter MP3s, the cover and its thumbnail, sized from the
        // generated files, where an archive.org item also lists files such as its _meta.xml and
        // _files.xml.
        val files = book.chapters.mapIndexed { i, title ->
            mapOf("name" to chapterName(id, i), "source" to "derivative", "format" to "128Kbps MP3", "title" to title,
                    "mtime" to mtime, "size" to Media.mp3(seconds(i)).size.toString(),
                    "length" to seconds(i).toString(), "track" to String.format(Locale.ROOT, "%02d", i + 1))
        } + listOf(
                mapOf("name" to "$id.jpg", "source" to "original", "format" to "JPEG", "mtime" to mtime),
                mapOf("name" to "${id}_thumb.jpg", "source" to "derivative", "format" to "JPEG Thumb", "mtime" to mtime))
        val total = book.chapters.indices.sumOf { seconds(it) }
        return json(mapOf(
                "d1" to tlsHost, "server" to tlsHost, "dir" to "/archive/download/$id", "files" to files,
                "metadata" to mapOf("identifier" to id, "mediatype" to "audio", "title" to book.title, "creator" to book.creator,
                        "subject" to book.subject, "description" to book.description, "year" to book.year,
                        "runtime" to String.format(Locale.ROOT, "%02d:%02d:%02d", total / 3600, total / 60 % 60, total % 60))))
    }

    /** {id}/{id}_NN.mp3, {id}/{id}.jpg and {id}/{id}_thumb.jpg. */
    private fun archiveFile(path: String): Pair<String, ByteArray>? {
        val book = data.audiobooks.find { it.id == path.substringBefore("/") } ?: return null
        val name = path.substringAfter("/")
        if (name == "${book.id}.jpg") return "image/jpeg" to Media.jpeg(book.id, 300, 300)
        if (name == "${book.id}_thumb.jpg") return "image/jpeg" to Media.jpeg(book.id, 120, 120)
        val track = book.chapters.indices.find { chapterName(book.id, it) == name } ?: return null
        return "audio/mpeg" to Media.mp3(seconds(track))
    }

    // ---- Feedbooks ----

    /** Feeds are matched by their ending, so they answer under both base URLs. */
    private fun feedbooks(path: String, params: List<Pair<String, String>>): Pair<String, ByteArray>? {
        val file = Regex("^(book|cover)/(\\w+?)(_thumb)?\\.(epub|jpg)$").find(path)?.groupValues
        if (file != null) {
            val book = data.ebooks.find { it.id == file[2] } ?: return null
            return when (file[4]) {
                "epub" -> "application/epub+zip" to Media.epub(book)
                else -> "image/jpeg" to if (file[3].isEmpty()) Media.jpeg(book.id, 400, 600) else Media.jpeg(book.id, 100, 150)
            }
        }
        val lang = params.last("lang")
        val books = data.ebooks.filter { lang == null || it.language == lang }
        return "application/atom+xml; charset=utf-8" to feed(path, when {
            path.endsWith("top.atom") ->
                books.filter { book -> params.last("category")?.let { it in book.categories } ?: true }.sortedByDescending { it.downloads }
            path.endsWith("search.atom") -> books.filter { has("${it.title} ${it.author} ${it.summary}", params.last("query") ?: "") }
            path.endsWith("browse/awards.atom") -> books.filter { it.award }
            path.endsWith("browse/recent.atom") ->
                books.filter { book -> params.last("author_id")?.let { it == book.authorId } ?: true }.sortedByDescending { it.updated }
            else -> return null
        })
    }

    private fun feed(path: String, books: List<EbookItem>): ByteArray {
        val base = "$httpBase/feedbooks/"
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dc=\"http://purl.org/dc/terms/\">\n")
                .append("<id>$base$path</id><title>${Media.esc(path)}</title><updated>${books.maxOfOrNull { it.updated } ?: ""}</updated>\n")
        for (book in books) {
            xml.append("<entry><title>${Media.esc(book.title)}</title><id>urn:catalogue:book:${book.id}</id>")
                    .append("<author><name>${Media.esc(book.author)}</name><uri>${base}author/${book.authorId}</uri></author>")
                    .append("<published>${book.published}</published><updated>${book.updated}</updated>")
                    .append("<dc:language>${book.language}</dc:language><summary>${Media.esc(book.summary)}</summary>")
            for (term in book.categories) {
                xml.append("<category term=\"$term\" label=\"${Media.esc(data.categories[term] ?: term)}\"/>")
            }
            for ((type, rel, href) in listOf(
                    Triple("application/epub+zip", "http://opds-spec.org/acquisition", "book/${book.id}.epub"),
                    Triple("application/pdf", "http://opds-spec.org/acquisition", "book/${book.id}.pdf"),
                    Triple("image/jpeg", "http://opds-spec.org/image", "cover/${book.id}.jpg"),
                    Triple("image/jpeg", "http://opds-spec.org/image/thumbnail", "cover/${book.id}_thumb.jpg"))) {
                xml.append("<link type=\"$type\" rel=\"$rel\" href=\"$base$href\"/>")
            }
            xml.append("</entry>\n")
        }
        return xml.append("</feed>\n").toString().toByteArray()
    }

    private fun json(value: Any) = "application/json" to Gson().toJson(value).toByteArray()

    companion object {
        private val PASSWORD = "catalogue".toCharArray()
    }
}
