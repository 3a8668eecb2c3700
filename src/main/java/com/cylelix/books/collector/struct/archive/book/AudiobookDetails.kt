package com.cylelix.books.collector.struct.archive.book

/**
 * Gson model of an archive.org metadata/{id} answer; the field names are the JSON keys. A file's
 * URL is https:// + d1 + dir + "/" + name.
 */
class AudiobookDetails {
    val metadata: Metadata? = null
    val files: List<File> = emptyList()
    val d1: String? = null
    val dir: String? = null

    /**
     * subject is a string or an array of strings, so it keeps whatever Gson reads.
     */
    class Metadata {
        val title: String? = null
        val creator: String? = null
        val subject: Any? = null
        val description: String? = null
        val year: String? = null
        val runtime: String? = null
    }

    class File {
        val name: String? = null
        val format: String? = null
        val title: String? = null
        val mtime: String? = null
        val size: String? = null
        val track: String? = null
    }
}
