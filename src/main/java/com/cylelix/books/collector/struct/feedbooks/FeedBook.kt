/*
 * Maps one Atom-style "entry" element to fields through Simple XML, and strict = false lets
 * unknown child elements be skipped. Every mapping is optional, so absent elements leave scalars
 * null and lists at their defaults, with links staying null. Inline lists collect repeated author,
 * link and category elements that sit directly under entry, without a wrapper element.
 */
package com.cylelix.books.collector.struct.feedbooks

import io.realm.RealmList
import io.realm.annotations.PrimaryKey
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "entry", strict = false)
open class FeedBook {

    /**
     * The annotations sit on both getter and setter so Simple XML reads and writes through the
     * property methods. The same pattern repeats on every field.
     */
    @PrimaryKey
    @get:Element(name = "id", required = false)
    @set:Element(name = "id", required = false)
    var id: String? = null

    @get:Element(name = "title", required = false)
    @set:Element(name = "title", required = false)
    var title: String? = null

    @get:ElementList(inline = true, name = "author", required = false)
    @set:ElementList(inline = true, name = "author", required = false)
    var authors: List<Author> = mutableListOf()

    @get:Element(name = "published", required = false)
    @set:Element(name = "published", required = false)
    var published: String? = null

    @get:Element(name = "updated", required = false)
    @set:Element(name = "updated", required = false)
    var updated: String? = null

    @get:Element(name = "language", required = false)
    @set:Element(name = "language", required = false)
    var language: String? = null

    @get:ElementList(inline = true, name = "link", required = false)
    @set:ElementList(inline = true, name = "link", required = false)
    var links: RealmList<Link>? = null

    @get:Element(name = "summary", required = false)
    @set:Element(name = "summary", required = false)
    var summary: String? = null

    @get:ElementList(inline = true, name = "category", required = false)
    @set:ElementList(inline = true, name = "category", required = false)
    var categories: List<Category> = mutableListOf()
}
