package com.cylelix.books.collector.struct.feedbooks

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

/**
 * An Atom link element of an entry; a missing type or rel stays "".
 */
@Root(name = "link", strict = false)
class Link {

    @get:Attribute(name = "type", required = false)
    @set:Attribute(name = "type", required = false)
    var type: String = ""

    @get:Attribute(name = "rel", required = false)
    @set:Attribute(name = "rel", required = false)
    var rel: String = ""

    @get:Attribute(name = "href", required = false)
    @set:Attribute(name = "href", required = false)
    var href: String? = null
}
