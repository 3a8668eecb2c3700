/*
 * Reports a failed connection: a message containing "Unable to" becomes a fixed no-network toast,
 * while any other message is only logged. A null activity or message does nothing.
 */
package com.cylelix.books.helpers

import android.app.Activity
import android.widget.Toast
import timber.log.Timber

class UXHelper {
    companion object Helper {

        fun create() = UXHelper()

        /**
         * Shared across calls, and always assigned before it is logged.
         */
        private lateinit var toastMessage: String

        fun connectionFinishedWithFauilure(activity: Activity?, message: String?) {
            if (message != null && activity != null) {
                if (message.contains("Unable to")) {
                    toastMessage = "No network connection. Connect to the Internet and try again."
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show()
                } else {
                    toastMessage = message
                }
                Timber.e(toastMessage)
            }
        }
    }
}
