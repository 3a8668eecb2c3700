// Stand-in for the Google Mobile Ads SDK's AdError and LoadAdError (not the real library).
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String) {
    override fun toString() = "AdError(code=$code, message=$message)"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)
