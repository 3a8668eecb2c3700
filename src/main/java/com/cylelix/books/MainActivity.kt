/*
 * Hosts the app's bottom-navigation screen and the one-off prompts shown on launch. onCreate
 * starts loading an interstitial ad in the background, counts this launch, wires the navigation,
 * then may show a review prompt and a changelog. The launch count is read from shared preferences,
 * incremented in memory and written back by showReviewDialog, so that call must come after the
 * increment. The loaded ad is held in mInterstitialAd until showAd is called. The activity owns a
 * RealmAccess and closes it in onDestroy.
 */
package com.cylelix.books

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.folioreader.util.SharedPreferenceUtil
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.cylelix.books.helpers.AdPlacement
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.ui.views.DialogChangelog
import com.cylelix.books.ui.views.DialogCustomInfo
import com.cylelix.books.ui.views.DialogReview
import timber.log.Timber

class MainActivity : AppCompatActivity() {
    /**
     * Stays null until the load callback delivers an ad, and is set back to null when loading
     * fails; showAd checks it before showing.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Launch count for this run: the stored value plus one, set in onCreate.
     */
    var openNumber: Int = 0
    lateinit var firebaseAnalytics: FirebaseAnalytics
    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
    val realmAccess: RealmAccess = RealmAccess()
    /**
     * Set only in onBackPressed, just before the default back handling runs.
     */
    var currentFragment: Fragment? = null

    @SuppressLint("NonConstantResourceId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        firebaseAnalytics = Firebase.analytics

        // Loading is asynchronous, so the ad can be shown only after onAdLoaded has run.
        loadAd()

        openNumber = SharedPreferenceUtil.getOpenAppNumer(this)
        Timber.d("open numer: $openNumber")
        // Only the in-memory value changes here; showReviewDialog saves it. For example, a stored
        // 2 becomes 3 for this launch.
        openNumber++

        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        navView.setupWithNavController(navController)
        // The empty listener absorbs taps on the tab that is already selected, so they trigger
        // nothing.
        navView.setOnNavigationItemReselectedListener(BottomNavigationView.OnNavigationItemReselectedListener { })

        val storeMenuItem = navView.menu.findItem(R.id.navigation_store)
        storeMenuItem.setOnMenuItemClickListener { menuItem ->

            if (menuItem.itemId == R.id.navigation_store) {
                showBookStoreDialog()
            }
            // Returning false leaves the click unconsumed, so navigation to the store destination
            // still happens after the dialog is offered.
            false

        }

        // Must follow the increment, because it both saves openNumber and tests it.
        showReviewDialog()

        val changelog = DialogChangelog()
        changelog.showIfNewVersion(this, supportFragmentManager, "MyCustomFragment")
    }

    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            this,
            AdPlacement.MENUAD.adId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Timber.d(adError.message)
                    mInterstitialAd = null

                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Timber.d("Ad was loaded.")
                    mInterstitialAd = interstitialAd
                }
            })
    }

    fun showAd() {
        // The remote config flag gates every showing. When it is false, nothing appears even if an
        // ad has loaded.
        if (remoteConfig.getBoolean("ads_in_app")) {
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
            }
        }
    }

    private fun showBookStoreDialog() {
        // Read before the flag is cleared at the end of this method, so the dialog appears at most
        // once, on the first store tap while the flag is still true.
        val showBookStoreDialog = SharedPreferenceUtil.showBookStoreDialog(this)
        if (showBookStoreDialog) {
            val dialogBookTitle = getString(R.string.dialog_bookstore_title)
            val dialogBookDesc = getString(R.string.dialog_bookstore_desc)
            val dialogBookOk = "Ok"
            val dialogBookStore = DialogCustomInfo(dialogBookTitle, dialogBookDesc, dialogBookOk, R.drawable.dialog_reading)

            dialogBookStore.onOkClickedListener = {
                dialogBookStore.dismiss()
            }

            dialogBookStore.show(supportFragmentManager, "MyCustomFragment")
            // Runs after show(). If closeBtn is null, the close button is left as it is.
            dialogBookStore.closeBtn?.isVisible = false
        }
        // Cleared whether or not the dialog was shown.
        SharedPreferenceUtil.setShowBookStoreDialog(this, false)
    }

    private fun showReviewDialog() {
        // Saved before any check, so every launch is counted even when no prompt appears.
        SharedPreferenceUtil.setOpenAppNumer(this, openNumber)

        if (SharedPreferenceUtil.showRateDialog(this)) {
            // Passes on every eighth launch, starting with the third: counts 3, 11 and 19 pass. A
            // count of 4 gives 4 % 8 = 4 and is skipped.
            if (openNumber % 8 == 3) {
                val dialogReviewTitle = getString(R.string.dialog_review_title)
                val dialogReviewDesc = getString(R.string.dialog_review_desc_free_books)
                val dialogReviewBtnOk = "I love that app"
                val dialogReview = DialogReview(dialogReviewTitle, dialogReviewDesc, dialogReviewBtnOk, R.drawable.dialog_stars)
                dialogReview.showCloseButton = true

                // Yes path: this prompt is swapped for a second one that leads to the store page.
                // Declining there turns rating prompts off for later launches.
                dialogReview.onOkClickedListener = {
                    //Yes
                    firebaseAnalytics.logEvent("dialog_rate_yes", null)

                    val dialogRate5Title = getString(R.string.dialog_rate_us)
                    val dialogRate5Desc = getString(R.string.dialog_google_play)
                    val dialogRateBtnOk = "RATE 5 STARS"
                    val dialogRate5 = DialogReview(dialogRate5Title, dialogRate5Desc, dialogRateBtnOk, R.drawable.dialog_heart)
                    dialogRate5.showCloseButton = true

                    dialogRate5.onOkClickedListener = {
                        openGooglePlay()
                        firebaseAnalytics.logEvent("dialog_rate_open_gp", null)
                        dialogRate5.dismiss()
                    }
                    dialogRate5.onDontOkClickedListener = {
                        dialogRate5.dismiss()
                        SharedPreferenceUtil.setShowRateDialog(this, false)
                    }
                    dialogRate5.show(supportFragmentManager, "MyCustomFragment")
                    dialogRate5.closeBtn?.isVisible = true

                    dialogReview.dismiss()
                }

                // No path: this prompt closes and a feedback dialog opens. The rate flag is
                // cleared right after that dialog is shown, so this path ends future rating
                // prompts whatever the user picks.
                dialogReview.onDontOkClickedListener = {
                    //No
                    firebaseAnalytics.logEvent("dialog_rate_no", null)

                    dialogReview.dismiss()

                    val dialogFeedbackTitle = getString(R.string.dialog_feedback)
                    val dialogFeedbackDesc = getString(R.string.dialog_feedback_content)
                    val myFeedbackBtn = "Send your opinion"
                    val wishesDialog = DialogReview(dialogFeedbackTitle, dialogFeedbackDesc, myFeedbackBtn, R.drawable.dialog_library)
                    wishesDialog.showCloseButton = true

                    wishesDialog.onOkClickedListener = {
                        firebaseAnalytics.logEvent("dialog_rate_send_feedback", null)

                        val intent = Intent(Intent.ACTION_SENDTO)
                        intent.data = Uri.parse("mailto:feedback@mail.example")
                        startActivity(Intent.createChooser(intent, "My feedback"))
                        wishesDialog.dismiss()
                    }
                    wishesDialog.onDontOkClickedListener = {
                        wishesDialog.dismiss()
                        SharedPreferenceUtil.setShowRateDialog(this, false)
                    }
                    wishesDialog.show(supportFragmentManager, "MyCustomFragment")
                    SharedPreferenceUtil.setShowRateDialog(this, false)
                }

                // The close button is set after show() and is skipped by the safe call when
                // closeBtn is null.
                dialogReview.show(supportFragmentManager, "MyCustomFragment")
                dialogReview.closeBtn?.isVisible = true
            }

        }
    }


    internal fun openGooglePlay() {
        // Both flags are cleared before the store opens, so neither rating prompt comes back, even
        // if opening the store fails.
        SharedPreferenceUtil.setShowRateDialog(this, false)
        SharedPreferenceUtil.setShowRateActivity(this, false)
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // The market scheme needs an installed store app. When no activity handles it,
        // ActivityNotFoundException falls through to the web page for the same package.
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    override fun onBackPressed() {
        val navHostFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        // Records only the first child of the nav host. The safe calls leave currentFragment
        // unchanged when the nav host fragment is not found.
        navHostFragment?.childFragmentManager?.fragments?.get(0)?.also {
            currentFragment = it
        }

        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Releases the Realm access created with this activity, after the superclass teardown.
        realmAccess.close()
    }
}
