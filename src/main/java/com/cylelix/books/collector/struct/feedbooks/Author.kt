/*
 * Maps an Atom author element into name and uri; strict = false skips other children, and either
 * one missing stays null.
 */
package com.cylelix.books.collector.struct.feedbooks

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * An Atom author element of an entry.
 */
@Root(name = "author", strict = false)
class Author {

    @get:Element(name = "name", required = false)
    @set:Element(name = "name", required = false)
    var name: String? = null

    @get:Element(name = "uri", required = false)
    @set:Element(name = "uri", required = false)
    var uri: String? = null
}
