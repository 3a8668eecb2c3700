/*
 * Runs the launch screen. It schedules the recommendation workers, starts loading a splash
 * interstitial ad and makes sure the popular ebook and audiobook collections exist in Realm before
 * it hands off to MainActivity. The ad load callbacks and the Feedbooks collector finish in either
 * order. The ad side starts the app only once ebookCollectionReady is set. The collection side
 * starts it through startWithAd, which falls back to startApp when no ad is loaded. On the first
 * launch a delayed info screen whose button starts the app is shown as well, and the Handler post
 * behind it is dropped in onPause and posted again in onResume while infoPending is set.
 */
package com.cylelix.books.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.cylelix.books.MainActivity
import com.cylelix.books.R
import com.cylelix.books.collector.ArchiveCollector
import com.cylelix.books.collector.FeedbooksCollector
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.helpers.AdPlacement
import com.cylelix.books.helpers.AdmobHelper
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.AudiobookCollection
import com.cylelix.books.struct.EbookCollection
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.workers.AudiobookRecommendationWorker
import com.cylelix.books.workers.EbookRecommendationWorker
import timber.log.Timber

class SplashActivity : AppCompatActivity() {
    /**
     * Set in loadAd right after the load request is issued; logLoadingTime measures elapsed time
     * from it.
     */
    private var loadingTimeStart: Long = 0
    /**
     * Created in loadAd, which onCreate calls before the branch that reads shouldBeShown, so that
     * read never meets an uninitialized lateinit.
     */
    private lateinit var admobHelper: AdmobHelper
    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Non-null only between a successful load and the moment the ad shows; a failed load also
     * leaves it null.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Set when the ebook FOR_YOU collection is present or the collector has ended without starting
     * the app itself; the ad load callbacks check it before they start anything.
     */
    var ebookCollectionReady = false
    /**
     * True from the moment the first-launch info screen is scheduled until showInfo runs.
     */
    private var infoPending = false
    val handler = Handler()
    val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EbookRecommendationWorker.scheduleWork(this)
        AudiobookRecommendationWorker.scheduleWork(this)

        MobileAds.initialize(this)

        firebaseAnalytics = Firebase.analytics

        loadAd()

        firebaseAnalytics.logEvent("splash", null)

        // With a 3600 second minimum interval, fetchAndActivate reuses cached values when the last
        // fetch is under an hour old; its result is not awaited here.
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.fetchAndActivate()


        // firstLaunch stores false on every call, so this branch runs only while the preference is
        // unset. Both collectors run without startWhenReady, so they only set
        // ebookCollectionReady.
        if (firstLaunch()) {
            infoPending = true
            handler.postDelayed({
                showInfo()
            }, 3000)
            collectPopularFeedBooks()
            collectPopularAudiobooks()
        } else {
            // Opened just for these two lookups and closed at the end of the branch.
            val realmAccess = RealmAccess()
            if (realmAccess.getAudiobookCollection(RealmAccess.FOR_YOU) == null) {
                collectPopularAudiobooks()
            }
            if (realmAccess.getEbookCollection(RealmAccess.FOR_YOU) != null) {
                Timber.d(admobHelper.shouldBeShown().toString())
                // The ad loads asynchronously, so it is usually still null here; the flag then
                // lets the ad load callbacks start the app when they arrive.
                if (mInterstitialAd != null) {
                    startWithAd()
                } else {
                    ebookCollectionReady = true
                }
            } else {
                // No stored ebooks, so the collector itself calls startWithAd when it finishes or
                // fails.
                collectPopularFeedBooks(startWhenReady = true)
            }
            realmAccess.close()
        }
    }

    /**
     * Shows the interstitial only when the helper allows it and one is loaded; startApp then runs
     * from the dismiss or failed-to-show callback. In every other case the app starts at once.
     */
    internal fun startWithAd() {
        if (admobHelper.shouldBeShown()) {
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
            } else {
                Timber.d("The interstitial ad wasn't ready yet.")
                startApp()
            }
        } else {
            startApp()
        }
    }

    private fun loadAd() {
        Timber.i("loading ad")
        admobHelper = AdmobHelper(this, AdPlacement.SPLASH)

        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            this,
            AdPlacement.SPLASH.adId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Timber.e(adError.message)
                    mInterstitialAd = null
                    // If the collection is not ready yet, the later startWithAd call from the
                    // collector finds no ad and starts the app directly.
                    if (ebookCollectionReady) startApp()
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Timber.d("Ad was loaded.")
                    mInterstitialAd = interstitialAd
                    mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            Timber.d("Ad was dismissed.")
                            startApp()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            Timber.d("Ad failed to show.")
                            startApp()
                        }

                        override fun onAdShowedFullScreenContent() {
                            Timber.d("Ad showed fullscreen content.")
                            // Clearing it means a later startWithAd call starts the app instead of
                            // showing the same ad again.
                            mInterstitialAd = null
                        }
                    }
                    Timber.d("ebookCollectionReady: $ebookCollectionReady")
                    // Starts only if the ebook collection is already ready. Otherwise onCreate has
                    // set ebookCollectionReady, or the collector will set it or start with the ad.
                    if (ebookCollectionReady) startWithAd()
                }
            }
        )

        loadingTimeStart = System.currentTimeMillis()
    }

    /**
     * Replaces the splash view with the info layout. Leaving is then up to the start button,
     * unless another path calls startApp first.
     */
    private fun showInfo() {
        infoPending = false
        setContentView(R.layout.splash_info)
        val startButton: Button = findViewById(R.id.startButton)
        startButton.setOnClickListener {
            startApp()
        }
    }

    /**
     * Reads firstRun with a default of true and writes false on every call, so only a call made
     * while the value is unset returns true and logs first_run.
     */
    private fun firstLaunch(): Boolean {
        val preferences: SharedPreferences = getSharedPreferences("splash", Context.MODE_PRIVATE)
        val firstRun: Boolean = preferences.getBoolean("firstRun", true)
        if (firstRun) Firebase.analytics.logEvent("first_run", null)
        preferences.edit().putBoolean("firstRun", false).apply()
        return firstRun
    }

    /**
     * Feedbooks' popular ebooks are gathered into one EbookCollection through the found callback
     * and saved when the search ends. The RealmAccess opened here stays open until one of the
     * finish callbacks closes it.
     */
    private fun collectPopularFeedBooks(startWhenReady: Boolean = false) {
        val realmAccess = RealmAccess()
        val timeoutAction = Runnable {
            startApp()
            realmAccess.close()
        }
        val collector = FeedbooksCollector()
        val collection = EbookCollection()
        collector.onBookFoundCallback = (object : FeedbooksCollector.OnBookFoundCallback {
            override fun onBookFound(ebook: Ebook) {
                collection.ebooks.add(ebook)
            }
        })
        collector.onSearchingFinished = (object : FeedbooksCollector.OnSearchingFinishedCallback {
            override fun onFinished() {
                Timber.d("onFinished")
                // The same object is saved twice and renamed in between, so POPULAR and FOR_YOU
                // end up holding the same ebooks.
                collection.name = RealmAccess.POPULAR
                realmAccess.saveEbookCollection(collection)
                collection.name = RealmAccess.FOR_YOU
                realmAccess.saveEbookCollection(collection)
                realmAccess.close()
                // With startWhenReady the collector starts the flow itself; otherwise it only sets
                // the flag for the ad callbacks.
                if (startWhenReady) startWithAd() else ebookCollectionReady = true
            }

            // Nothing is saved on failure, but the start flow continues exactly as on success, so
            // a failed search does not hold up the splash.
            override fun onFinishedWithFailure(message: String?) {
                Timber.e("onFinishedWithFailure: $message")
                realmAccess.close()
                if (startWhenReady) startWithAd() else ebookCollectionReady = true
            }
        })
        collector.getPopular()
    }

    /**
     * Finishing takes the splash off the back stack, so Back from MainActivity does not return
     * here.
     */
    internal fun startApp() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Starts the app whenever it is run.
     */
    inner class TimeoutRunnable : Runnable {
        override fun run() {
            startApp()
        }
    }

    /**
     * Either ad outcome removes the given timeout from handler before starting the app, so the
     * timeout cannot call startApp a second time; a successful load also logs the load time.
     */
    private inner class StartWithAdListener(private val timeoutAction: Runnable) :
        AdListener() {
        override fun onAdLoaded() {
            logLoadingTime()
            handler.removeCallbacks(timeoutAction)
            startApp()
        }

        override fun onAdFailedToLoad(p0: LoadAdError) {
            Timber.d(p0.toString())
            handler.removeCallbacks(timeoutAction)
            startApp()
        }
    }

    /**
     * Only records that an ad arrived late, logging the load time and the splash_ad_after event;
     * it starts nothing.
     */
    private inner class OnPauseAdListener : AdListener() {
        override fun onAdLoaded() {
            super.onAdLoaded()
            logLoadingTime()
            Timber.w("ad loaded after onPause")
            firebaseAnalytics.logEvent("splash_ad_after", null)
        }
    }

    /**
     * Works like collectPopularFeedBooks but never starts the app or touches ebookCollectionReady.
     * It saves the audiobooks under POPULAR and FOR_YOU, and on failure it only closes the Realm.
     */
    private fun collectPopularAudiobooks() {
        val realmAccess = RealmAccess()
        val collector = ArchiveCollector()
        val collection = AudiobookCollection()
        // The finish callback sets this name again before the first save.
        collection.name = RealmAccess.POPULAR
        collector.onBookFoundCallback = (object: ArchiveCollector.OnBookFoundCallback {
            override fun onBookFound(audiobook: Audiobook) {
                collection.audiobooks.add(audiobook)
            }
        })
        collector.onSearchingFinished = (object : ArchiveCollector.OnSearchingFinishedCallback {
            override fun onAudiobookSearchingFinished() {
                collection.name = RealmAccess.POPULAR
                realmAccess.saveAudioBookCollection(collection)
                collection.name = RealmAccess.FOR_YOU
                realmAccess.saveAudioBookCollection(collection)
                realmAccess.close()
            }

            override fun onAudiobookSearchingFinishedWithFailure(message: String?) {
                realmAccess.close()
            }
        })
        collector.getPopularAudiobooks(2)
    }

    override fun onPause() {
        super.onPause()
        // This drops every pending post, including the delayed showInfo, which onResume posts
        // again.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // Posts the info screen again with its 3000 ms wait, in place of onCreate's post or the one
        // that onPause dropped.
        if (infoPending) {
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                showInfo()
            }, 3000)
        }
    }

    private fun logLoadingTime() {
        val loadingTime: Long = System.currentTimeMillis() - loadingTimeStart
        Timber.i("ad loaded in $loadingTime")
        val bundle = Bundle()
        // Loading time in tenths of a second
        val loadingTimeTenths = loadingTime / 100
        bundle.putString("time_string", loadingTimeTenths.toString())
        bundle.putInt("time_int", loadingTimeTenths.toInt())
        firebaseAnalytics.logEvent("splash_ad_loaded", bundle)
    }
}
