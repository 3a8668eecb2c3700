// Stand-in for the app's fork of FolioReader's SharedPreferenceUtil (not the real library): the
// app's open counter and its "show this dialog" flags, kept in SharedPreferences.
package com.folioreader.util

import android.content.Context
import android.content.SharedPreferences

object SharedPreferenceUtil {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("folioreader", Context.MODE_PRIVATE)

    private fun flag(context: Context, key: String) = prefs(context).getBoolean(key, true)

    private fun setFlag(context: Context, key: String, value: Boolean) =
        prefs(context).edit().putBoolean(key, value).apply()

    fun getOpenAppNumer(context: Context) = prefs(context).getInt("open_app_number", 0)

    fun setOpenAppNumer(context: Context, number: Int) = prefs(context).edit().putInt("open_app_number", number).apply()

    fun showRateDialog(context: Context) = flag(context, "show_rate_dialog")

    fun setShowRateDialog(context: Context, show: Boolean) = setFlag(context, "show_rate_dialog", show)

    fun setShowRateActivity(context: Context, show: Boolean) = setFlag(context, "show_rate_activity", show)

    fun showBookStoreDialog(context: Context) = flag(context, "show_book_store_dialog")

    fun setShowBookStoreDialog(context: Context, show: Boolean) = setFlag(context, "show_book_store_dialog", show)

    fun showAudioBookInfoDialog(context: Context) = flag(context, "show_audio_book_info_dialog")

    fun setShowAudioBookInfoDialog(context: Context, show: Boolean) = setFlag(context, "show_audio_book_info_dialog", show)

    fun showLibraryDialog(context: Context) = flag(context, "show_library_dialog")

    fun setShowLibraryDialog(context: Context, show: Boolean) = setFlag(context, "show_library_dialog", show)
}
