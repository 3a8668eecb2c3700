// Stand-in for KLog (not the real library): error messages go straight to android.util.Log.
package com.socks.library

import android.util.Log

object KLog {
    fun e(tag: String, vararg msg: Any?) {
        Log.e(tag, msg.joinToString(" "))
    }
}
