package com.cylelix.books.collector.struct.feedbooks

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * The feed element of a Feedbooks Atom answer; strict = false skips everything but the entries.
 */
@Root(name = "feed", strict = false)
class FeedBookRes {

    /**
     * A feed without entries keeps the empty list.
     */
    @get:ElementList(inline = true, name = "entry", required = false)
    @set:ElementList(inline = true, name = "entry", required = false)
    var feedBooks: List<FeedBook> = mutableListOf()
}
