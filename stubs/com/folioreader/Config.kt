// Stand-in for FolioReader's Config, in the app's fork form Config(Context) (not the real library).
// The context is the one the reader screen is started from.
package com.folioreader

import android.content.Context

class Config(val context: Context) {
    enum class AllowedDirection { VERTICAL_AND_HORIZONTAL }

    var allowedDirection = AllowedDirection.VERTICAL_AND_HORIZONTAL
}
