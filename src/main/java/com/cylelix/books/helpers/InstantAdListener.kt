package com.cylelix.books.helpers

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

/**
 * Shows the interstitial as soon as the load succeeds. It expects admobHelper.mInterstitialAd to
 * be set, or the !! throws NullPointerException.
 */
class InstantAdListener(private val admobHelper: AdmobHelper) : AdListener() {
    override fun onAdLoaded() {

        if (admobHelper.mInterstitialAd!!.isLoaded) {
            admobHelper.mInterstitialAd!!.show()
        }


    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // Code to be executed when an ad request fails.
        Log.e("admob error: ", loadAdError.toString())
    }

    override fun onAdOpened() {
        // Code to be executed when an ad opens an overlay that
        // covers the screen.
    }

    override fun onAdClicked() {
        // Code to be executed when the user clicks on an ad.
    }

    override fun onAdLeftApplication() {
        // Code to be executed when the user has left the app.
    }

    override fun onAdClosed() {
        // Code to be executed when the user is about to return
        // to the app after tapping on an ad.
    }

}
