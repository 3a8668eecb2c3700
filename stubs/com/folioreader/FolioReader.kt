// Stand-in for FolioReader (not the real library): one shared instance keeps the config, the last
// read position and the app's listeners, and openBook starts the small ReaderActivity.
package com.folioreader

import android.content.Intent
import com.folioreader.model.locators.ReadLocator
import com.folioreader.util.ReadLocatorListener

class FolioReader private constructor() {
    interface OnClosedListener {
        fun onFolioReaderClosed()
    }

    private var config: Config? = null
    internal var readLocatorListener: ReadLocatorListener? = null
    internal var onClosedListener: OnClosedListener? = null
    internal var readLocator: ReadLocator? = null

    /**
     * overrideConfig is ignored here; in FolioReader it decides whether this config replaces one
     * the reader saved before.
     */
    fun setConfig(config: Config, overrideConfig: Boolean): FolioReader {
        this.config = config
        return this
    }

    fun setReadLocatorListener(readLocatorListener: ReadLocatorListener): FolioReader {
        this.readLocatorListener = readLocatorListener
        return this
    }

    fun setOnClosedListener(onClosedListener: OnClosedListener): FolioReader {
        this.onClosedListener = onClosedListener
        return this
    }

    fun setReadLocator(readLocator: ReadLocator?): FolioReader {
        this.readLocator = readLocator
        return this
    }

    fun openBook(path: String): FolioReader {
        val context = config!!.context
        context.startActivity(Intent(context, ReaderActivity::class.java).putExtra(ReaderActivity.EXTRA_PATH, path))
        return this
    }

    companion object {
        private val instance = FolioReader()

        @JvmStatic
        fun get() = instance
    }
}
