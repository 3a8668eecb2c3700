// Stand-in for FolioReader's ReadLocatorListener (not the real library).
package com.folioreader.util

import com.folioreader.model.locators.ReadLocator

interface ReadLocatorListener {
    fun saveReadLocator(readLocator: ReadLocator)
}
