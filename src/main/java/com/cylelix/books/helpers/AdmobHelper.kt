/*
 * Loads and shows one interstitial ad for a placement, gated by Firebase Remote Config flags. It
 * records in the "ads" shared preferences whether a show was last requested for that placement.
 * Construction sets a fetch interval and defaults, then starts an asynchronous fetch-and-activate.
 * loadAd must run before show, because show only displays an ad that the asynchronous load
 * callback has stored in mInterstitialAd. Once an ad has been shown it is cleared, so each loaded
 * ad is shown at most once.
 */
package com.cylelix.books.helpers

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.cylelix.books.R
import timber.log.Timber

private val AdmobHelper.sharedPreferences: SharedPreferences
    get() = context.getSharedPreferences("ads", Context.MODE_PRIVATE)

class AdmobHelper(
    val context: Context,
    adPlacement: AdPlacement
) {
    val remoteConfig = Firebase.remoteConfig
    var remoteId = adPlacement.remoteId
    private var adUnitId = adPlacement.adId
    var mInterstitialAd: InterstitialAd? = null

    private val sharedPref = context.getSharedPreferences("ads", Context.MODE_PRIVATE)
    private var loadingTimeStart: Long = 0

    // fetchAndActivate runs asynchronously, so until it completes getBoolean returns the values
    // from remote_config_defaults. The 3600-second interval lets fetched values be reused for up
    // to an hour.
    init {
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.fetchAndActivate()
    }

    // Both the placement's own key and the global "enable_all_ads" key must be true, so either one
    // can switch this placement off.
    fun shouldBeShown(): Boolean {
        return remoteConfig.getBoolean(remoteId) && remoteConfig.getBoolean("enable_all_ads")
    }

    fun loadAd() {
        // Each new load resets the placement's flag, so it only reports a show requested since the
        // latest load.
        setWasShownLastRequested(false)
        loadingTimeStart = System.currentTimeMillis()
        val adRequest = AdRequest.Builder().build()
        val fullScreenContentCallback = object: FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.e("ads", "Ad was dismissed.")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.e("ads", "Ad failed to show.")
            }

            override fun onAdShowedFullScreenContent() {
                Log.e("ads", "Ad showed fullscreen content.")
                mInterstitialAd = null
            }
        }
        InterstitialAd.load(context, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Handle the error
                Log.e("ads", adError.message )
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.e("ads", "Ad was loaded.")
                mInterstitialAd = interstitialAd
                // Loading is asynchronous, so the callback is attached once the ad arrives
                interstitialAd.fullScreenContentCallback = fullScreenContentCallback
            }
        })
        // A newly loaded ad gets the callback in onAdLoaded; this line only reaches an ad still
        // held from an earlier load.
        mInterstitialAd?.fullScreenContentCallback = fullScreenContentCallback
    }

    fun show() {
        if (shouldBeShown()) {
            if (mInterstitialAd != null) {
                Timber.d( "show ad with id: " + mInterstitialAd?.adUnitId.toString())
                // The context must be an Activity, or this cast throws ClassCastException.
                mInterstitialAd?.show(context as Activity)
                // The flag is set as soon as show is called, before the ad's own callbacks report
                // whether it actually appeared.
                setWasShownLastRequested(true)
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
            }
        }
    }

    fun wasShownLastRequested(): Boolean {
        // The key is the remote ID plus "_show", e.g. "ads_in_splash_show"; it defaults to false
        // before any load or show.
        return sharedPref.getBoolean("${remoteId}_show", false)
    }

    private fun setWasShownLastRequested(shownRequested: Boolean) {
        sharedPref.edit().putBoolean("${remoteId}_show", shownRequested).apply()
    }

}
