/*
 * Merges the results of a finished FeedbooksCollector search into the stored "for you" collection.
 * onFinished appends the first half of the saved collection, rounded down (7 saved gives 3), after
 * the found books, removes downloaded books, names the result FOR_YOU and saves it through a
 * RealmAccess it opens and closes itself.
 */
package com.cylelix.books.ui

import com.cylelix.books.collector.FeedbooksCollector
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.EbookCollection
import com.cylelix.books.struct.RealmAccess

class RecommendedBooksFinishedCallback(private val books: EbookCollection) : FeedbooksCollector.OnSearchingFinishedCallback {
    override fun onFinished() {

        val localAccess = RealmAccess()
        var booksCollection = localAccess.getEbookCollection(RealmAccess.FOR_YOU)
        if (booksCollection == null) booksCollection = EbookCollection()
        if (booksCollection.ebooks.size>0){
            val oldItems = booksCollection.ebooks.subList(0,booksCollection.ebooks.size/2)
            books.ebooks.addAll(oldItems)

        }
        val downloadedBooks = localAccess.getDownloadedEbooks() ?: ArrayList<Ebook>()
        books.ebooks.removeAll(downloadedBooks)



        books.name = RealmAccess.FOR_YOU
        localAccess.saveEbookCollection(books)
        localAccess.close()
    }

    override fun onFinishedWithFailure(message: String?) {
    }

}
