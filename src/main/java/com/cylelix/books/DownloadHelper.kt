/*
 * Queues audiobook chapter and ebook downloads through the Android DownloadManager and stores each
 * returned download id with a try count through RealmAccess. The delete methods cancel that
 * download, drop its record and remove the local file. Each download method calls its delete
 * method first, so any earlier download for the same item is cleared before a new one is queued.
 * DownloadedReceiver handles DOWNLOAD_COMPLETE: it finds the stored record by id and deletes it.
 * On success it renames the file and saves the new path; on failure it requeues until the try
 * count reaches 3, then shows a toast. Every path ends by broadcasting CHAPTER_CHANGE_ACTION so
 * listeners can refresh.
 */
package com.cylelix.books

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.widget.Toast

import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.Chapter
import com.cylelix.books.struct.DownloadInfo
import com.cylelix.books.struct.EbookDownloadInfo
import com.cylelix.books.struct.RealmAccess

import java.io.File

import timber.log.Timber

class DownloadHelper {

    /**
     * Set to the id of this instance's latest enqueue and read only right after, when building the
     * stored record.
     */
    private var downloadReference: Long = 0

    /**
     * tries starts at 1 for a user request; the receiver passes a higher value when it requeues a
     * failed download.
     */
    fun downloadAudiobookChapter(context: Context, chapter: Chapter, tries: Int = 1) {
        // Clears any earlier download, record and file for this chapter, so only the new download
        // id is stored for it.
        deleteAudiobookChapter(context, chapter)

        val uri = Uri.parse(chapter.audioURL)
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val request = DownloadManager.Request(uri)

        // Restrict the types of networks over which this download may proceed.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        // Set the title of this download, to be displayed in notifications (if enabled).
        request.setTitle(chapter.title)
        // Set a description of this download, to be displayed in notifications (if enabled)
        request.setDescription(chapter.trackNum)

        // VISIBILITY_VISIBLE shows the notification while the download runs and hides it once it
        // completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

        // The file name is the last URL segment, e.g. ".../book/03.mp3" gives "03.mp3", saved
        // under the app's external files dir in a folder named by the audiobook id.
        val chunks = chapter.audioURL.split("/")
        request.setDestinationUri(Uri.fromFile(File(
                context.getExternalFilesDir(null)?.absolutePath + File.separator
                        + chapter.audiobook?.id + File.separator
                        + chunks[chunks.size - 1])))

        // The stored DownloadInfo lets the receiver match the completion broadcast back to this
        // chapter and its try count.
        downloadReference = downloadManager.enqueue(request)
        val realmAccess = RealmAccess()
        realmAccess.saveDownloadInfo(DownloadInfo(downloadReference, chapter, tries))
        realmAccess.close()

        context.sendBroadcast(Intent(CHAPTER_CHANGE_ACTION).putExtra(
                CHAPTER_AUDIO_URL, chapter.audioURL))
    }

    /**
     * If no record exists only the file is deleted; File.delete just returns false when the file
     * is missing.
     */
    fun deleteAudiobookChapter(context: Context, chapter: Chapter) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val realmAccess = RealmAccess()
        val downloadInfo = realmAccess.getDownloadInfo(chapter)
        if (downloadInfo != null) {
            val downloadId = downloadInfo.downloadId
            downloadManager.remove(downloadId)
            realmAccess.deleteDownloadInfo(downloadId)
        }
        realmAccess.close()

        // After a successful download filePath points to the renamed "F" file, which
        // DownloadManager.remove does not know about, so it is deleted here directly.
        File(chapter.filePath).delete()

        context.sendBroadcast(Intent(CHAPTER_CHANGE_ACTION).putExtra(
                CHAPTER_AUDIO_URL, chapter.audioURL))
    }

    fun downloadEbook(context: Context, ebook: Ebook, tries: Int = 1) {
        deleteEbook(context, ebook)

        val uri = Uri.parse(ebook.epubLink)
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val request = DownloadManager.Request(uri)

        // Restrict the types of networks over which this download may proceed.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        // Set the title of this download, to be displayed in notifications (if enabled).
        request.setTitle(ebook.title)
        // Set a description of this download, to be displayed in notifications (if enabled)
        request.setDescription(ebook.author)

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

        val chunks = ebook.epubLink.split("/")
        // A null type puts the file at the root of the app's external files dir, in a subfolder
        // named by the ebook title.
        request.setDestinationInExternalFilesDir(context, null,
                ebook.title + File.separator + chunks[chunks.size - 1])

        downloadReference = downloadManager.enqueue(request)
        val realmAccess = RealmAccess()
        realmAccess.saveEbookDownloadInfo(EbookDownloadInfo(downloadReference, ebook, tries))
        realmAccess.close()

        // The extra key is shared with chapters, but for ebooks it carries the ebook id rather
        // than a URL.
        context.sendBroadcast(Intent(CHAPTER_CHANGE_ACTION).putExtra(
                CHAPTER_AUDIO_URL, ebook.id))
    }

    fun deleteEbook(context: Context, ebook: Ebook) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val realmAccess = RealmAccess()
        val ebookDownloadInfo = realmAccess.getEbookDownloadInfo(ebook)
        if (ebookDownloadInfo != null) {
            val downloadId = ebookDownloadInfo.downloadId
            downloadManager.remove(downloadId)
            realmAccess.deleteEbookDownloadInfo(downloadId)
        }
        realmAccess.close()

        File(ebook.filePath).delete()

        context.sendBroadcast(Intent(CHAPTER_CHANGE_ACTION).putExtra(
                CHAPTER_AUDIO_URL, ebook.id))
    }

    /**
     * Only local files are removed; queued downloads and their stored records are left as they
     * are.
     */
    fun deleteAudiobookFiles(context: Context, audiobook: Audiobook) {
        for (chapter in audiobook.chapters) {
            File(chapter.filePath).delete()
            context.sendBroadcast(Intent(CHAPTER_CHANGE_ACTION).putExtra(
                    CHAPTER_AUDIO_URL, chapter.audioURL))
        }
    }

    /**
     * Reacts only to ACTION_DOWNLOAD_COMPLETE, so it must be registered for that action to do
     * anything.
     */
    class DownloadedReceiver : BroadcastReceiver() {

        // Prefixes the file name with "F"; keeps the original file if renaming fails.
        private fun renameFile(sourceFile: File): File {
            val parent = sourceFile.parentFile
            // E.g. ".../42/03.mp3" becomes ".../42/F03.mp3" in the same folder.
            val newFile = File(parent?.path + File.separator + "F" + sourceFile.name)

            return if (sourceFile.renameTo(newFile)) {
                newFile
            } else {
                sourceFile
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                // -1 is the fallback when the broadcast carries no id.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                val realm = RealmAccess()
                // Both lookups run, so one id is handled as an audiobook or an ebook download
                // depending on which record it matches.
                val downloadInfo = realm.getDownloadInfo(downloadId)
                if (downloadInfo != null)
                    handleAudiobookDownloaded(downloadInfo, realm, downloadId, context)

                val ebookDownloadInfo = realm.getEbookDownloadInfo(downloadId)
                if (ebookDownloadInfo != null)
                    handleEbookDownloaded(ebookDownloadInfo, realm, downloadId, context)

                // Closed only after both handlers, since they write through the same RealmAccess.
                realm.close()
            }
        }

        private fun handleEbookDownloaded(downloadEbookInfo: EbookDownloadInfo, realmAccess: RealmAccess,
                                      downloadId: Long, context: Context) {
            val downloadReference = downloadEbookInfo.downloadId
            val ebook = downloadEbookInfo.ebook
            var tries = downloadEbookInfo.tries
            // The record is deleted before the status check, so each completion consumes it; a
            // retry stores a fresh record.
            realmAccess.deleteEbookDownloadInfo(downloadId)
            if (downloadId != downloadReference) {
                return
            }
            val cursor = getCursor(downloadReference, context)
            if (cursor != null) {
                // An empty cursor, such as for a removed download, changes nothing, but the
                // broadcast below still runs.
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)

                    val status = cursor.getInt(columnIndex)
                    // On success the file is renamed first, and the resulting path is written
                    // inside a transaction before the ebook is saved.
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        val resFile = getDownloadedFile(cursor)
                        ebook?.let {
                            realmAccess.realm.executeTransaction { _ -> ebook.filePath = resFile.absolutePath }
                            realmAccess.saveEbook(ebook)
                        }
                    } else if (DownloadManager.STATUS_FAILED == status) {
                        Timber.w("DownloadManager.STATUS_FAILED " + cursor.getInt(columnReason) + " " + tries)
                        // Worked example: attempt 1 fails and requeues with 2, that fails and
                        // requeues with 3, and when 3 fails the error toast shows, so there are at
                        // most three attempts.
                        if (tries < 3) {
                            ebook?.let {
                                // Pre-increment passes the raised count into the new download
                                // record.
                                DownloadHelper().downloadEbook(context, ebook, ++tries)
                            }
                        } else {
                            showErrorMessage(context, cursor)
                        }
                    }
                }
                cursor.close()
            }
            // Sent whatever the status, even when the query returned no cursor.
            context.sendBroadcast(Intent(CHAPTER_CHANGE_ACTION).putExtra(
                    CHAPTER_AUDIO_URL, ebook?.id))
        }

        /**
         * COLUMN_LOCAL_URI holds a file URI; only its path is used to build the File that is then
         * renamed.
         */
        private fun getDownloadedFile(cursor: Cursor): File {
            val uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
            val path = Uri.parse(uri).path
            val oldFile = File(path)
            return renameFile(oldFile)
        }

        private fun handleAudiobookDownloaded(downloadInfo: DownloadInfo, realmAccess: RealmAccess,
                                              downloadId: Long, context: Context) {
            val downloadReference = downloadInfo.downloadId
            val chapter = downloadInfo.chapter
            var tries = downloadInfo.tries
            // The chapter flow mirrors handleEbookDownloaded: consume the record, read the status,
            // then save the path or retry.
            realmAccess.deleteDownloadInfo(downloadId)
            if (downloadId != downloadReference) {
                return
            }
            val cursor = getCursor(downloadReference, context)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        val resFile = getDownloadedFile(cursor)
                        chapter?.let {
                            // The path must be set inside executeTransaction before saveChapter
                            // stores the chapter.
                            realmAccess.realm.executeTransaction { _ -> chapter.filePath = resFile.absolutePath }
                            realmAccess.saveChapter(chapter)
                        }
                    } else if (DownloadManager.STATUS_FAILED == status) {
                        Timber.w("DownloadManager.STATUS_FAILED " +
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)) + " " + tries)
                        // A chapter gets the same limit of three attempts as an ebook.
                        if (tries < 3) {
                            chapter?.let {
                                DownloadHelper().downloadAudiobookChapter(context, chapter, ++tries)
                            }
                        } else {
                            showErrorMessage(context, cursor)
                        }
                    }
                }
                cursor.close()
            }
            context.sendBroadcast(Intent(CHAPTER_CHANGE_ACTION).putExtra(
                    CHAPTER_AUDIO_URL, chapter?.audioURL))
        }

        /**
         * Filtering by a single id yields at most one row; the handlers skip their cursor work if
         * this returns null.
         */
        private fun getCursor(downloadReference: Long, context: Context): Cursor? {
            val query = DownloadManager.Query()
            query.setFilterById(downloadReference)
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            return manager.query(query)
        }

        private fun showErrorMessage(context: Context, cursor: Cursor) {
            // The reason code from COLUMN_REASON is logged before the user sees the generic error
            // message.
            Timber.w(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)).toString())
            Toast.makeText(context, context.getString(R.string.downloading_error), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        val CHAPTER_CHANGE_ACTION = "CHAPTER_CHANGE_ACTION"
        /**
         * Its value is "CHAPTER_ID" although it carries audio URLs for chapters and ids for
         * ebooks; receivers must read it by this constant.
         */
        val CHAPTER_AUDIO_URL = "CHAPTER_ID"
    }
}
