// Stand-in for the Google Mobile Ads SDK's interstitial InterstitialAd (not the real library). No
// ad service is contacted: a load answers "no fill" on the main looper, unless a test has set
// InterstitialAd.fill. isLoaded and show() without an Activity are the older SDK's members, still
// called by InstantAdListener.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class InterstitialAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var isLoaded = true
        private set

    /** Reports the ad as shown, then as dismissed, as if the user closed it at once. */
    fun show(activity: Activity? = null) {
        isLoaded = false
        val main = Handler(Looper.getMainLooper())
        main.post { fullScreenContentCallback?.onAdShowedFullScreenContent() }
        main.post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        /** Tests only: when true, loads succeed with an ad for the requested unit. */
        var fill = false

        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: InterstitialAdLoadCallback) {
            val filled = fill
            Handler(Looper.getMainLooper()).post {
                if (filled) callback.onAdLoaded(InterstitialAd(adUnitId))
                else callback.onAdFailedToLoad(LoadAdError(3, "No fill."))
            }
        }
    }
}
