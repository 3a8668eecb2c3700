package com.cylelix.books.collector.struct.archive

/**
 * Gson model of an archive.org advancedsearch answer; the field names are the JSON keys.
 */
class ArchiveResults {
    val response: Response? = null

    class Response {
        val docs: List<Doc?> = emptyList()
    }

    class Doc {
        val identifier: String = ""
    }
}
