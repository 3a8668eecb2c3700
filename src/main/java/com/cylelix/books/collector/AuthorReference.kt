/*
 * Holds the fixed set of featured authors, each pairing a display name with a portrait drawable
 * and a search term. The term defaults to the name, and three entries replace it with a surname
 * alone. The getter builds new objects on every read, so a term changed on one returned entry does
 * not carry over to the next read.
 */
package com.cylelix.books.collector

import com.cylelix.books.R

data class AuthorReference(val name: String, val drawableId: Int) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it, and a copy starts
     * again from the name.
     */
    var feedbookQuery: String = name
    companion object {
        val authors: List<AuthorReference>
            get() = listOf(
                AuthorReference("H. G. Wells", R.drawable.hg_wells),
                AuthorReference("Mark Twain", R.drawable.mark_twain),
                AuthorReference("Arthur Conan Doyle", R.drawable.conan_doyle),
                AuthorReference("Charles Dickens",
                        R.drawable.charles_dickens).apply { feedbookQuery = "Dickens" },
                AuthorReference("Lewis Carroll", R.drawable.lewis_carroll),
                AuthorReference("William Shakespeare", R.drawable.william_shakespeare),
                AuthorReference("Joseph Conrad",
                        R.drawable.jospeh_conrad).apply { feedbookQuery = "Conrad" },
                AuthorReference("Jane Austen", R.drawable.jane_austen),
                AuthorReference("Edgar Allan Poe", R.drawable.edgar_allan_poe),
                AuthorReference("Bram Stoker",
                        R.drawable.bram_stoker).apply { feedbookQuery = "Stoker" }
        )
    }
}
