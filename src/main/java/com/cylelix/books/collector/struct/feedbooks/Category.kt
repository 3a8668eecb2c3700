package com.cylelix.books.collector.struct.feedbooks

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

/**
 * An Atom category element of an entry: term is the category id, label its display name.
 */
@Root(name = "category", strict = false)
class Category {

    @get:Attribute(name = "term", required = false)
    @set:Attribute(name = "term", required = false)
    var term: String = ""

    @get:Attribute(name = "label", required = false)
    @set:Attribute(name = "label", required = false)
    var label: String = ""
}
