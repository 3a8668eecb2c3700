// Stand-in for FolioReader's ReadLocator (not the real library). Its cfi is the ReaderActivity's
// own position string, "<spine index>/<scroll offset in px within that chapter>", not an EPUB CFI.
package com.folioreader.model.locators

import org.json.JSONObject

class ReadLocator(val locations: Locations) {
    class Locations(val cfi: String?)

    fun toJson(): String? = JSONObject().put("locations", JSONObject().put("cfi", locations.cfi)).toString()

    companion object {
        @JvmStatic
        fun fromJson(json: String?): ReadLocator? = try {
            ReadLocator(Locations(JSONObject(json).getJSONObject("locations").optString("cfi")))
        } catch (e: Exception) {
            null
        }
    }
}
