/*
 * Checks MainActivity under Robolectric: bottom navigation, the one-time store info, review and
 * feedback prompts keyed to the open count, dialogs kept across recreation, the store listing and
 * its web fallback, the changelog and the menu interstitial. Each test starts TestHost and opens
 * the activity through open(). It then finds dialogs by type in the activity's fragment manager
 * and presses their views. The main looper is drained after every step, so posted work has run
 * before the checks.
 */
package com.cylelix.books

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.navigation.findNavController
import com.cylelix.books.helpers.AdPlacement
import com.cylelix.books.ui.views.DialogChangelog
import com.cylelix.books.ui.views.DialogCustomInfo
import com.cylelix.books.ui.views.DialogReview
import com.folioreader.util.SharedPreferenceUtil
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.start()

    @After
    fun tearDown() {
        // The interstitial test sets fill to true; putting it back keeps later tests from starting
        // with it set.
        InterstitialAd.fill = false
    }

    @Test
    fun bottomNavigationOpensEachTabAndTheStoreInfoOnlyOnce() {
        val main = open()
        val controller = main.findNavController(R.id.nav_host_fragment)
        val navHost = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        // Clicks a bottom navigation item and drains the main looper, so the navigation has taken
        // effect before the destination is read.
        fun tap(id: Int) {
            main.findViewById<View>(id).performClick()
            ShadowLooper.idleMainLooper()
        }

        tap(R.id.navigation_store)
        assertEquals(R.id.navigation_store, controller.currentDestination?.id)
        // The first store visit shows exactly one DialogCustomInfo, and its button removes it.
        main.dialogs<DialogCustomInfo>().single().click(R.id.dialog_button)
        assertTrue(main.dialogs<DialogCustomInfo>().isEmpty())
        for (tab in listOf(R.id.navigation_search, R.id.navigation_library, R.id.navigation_home)) {
            tap(tab)
            assertEquals(tab, controller.currentDestination?.id)
        }
        // Reselecting the tab already shown must keep the same primary fragment, checked by
        // identity, rather than building a new one.
        val home = navHost.childFragmentManager.primaryNavigationFragment
        tap(R.id.navigation_home)
        assertSame(home, navHost.childFragmentManager.primaryNavigationFragment)
        tap(R.id.navigation_store)
        assertEquals(R.id.navigation_store, controller.currentDestination?.id)
        // The second store visit shows no info dialog, so the notice appears only once.
        assertTrue(main.dialogs<DialogCustomInfo>().isEmpty())
    }

    @Test
    fun thirdOpenAsksForAReviewAndRateFiveStarsOpensTheStoreListing() {
        // Each open() counts one app open; the first two show no review prompt, and the third
        // does, with the counter then at 3.
        assertTrue(open().dialogs<DialogReview>().isEmpty())
        assertTrue(open().dialogs<DialogReview>().isEmpty())
        val main = open()
        assertEquals(3, SharedPreferenceUtil.getOpenAppNumer(app))

        val review = main.dialogs<DialogReview>().single()
        assertEquals("I love that app", review.buttonText())
        review.click(R.id.dialog_button)
        // After the first button the prompt comes back as a single DialogReview with the rate
        // text, so the earlier one was replaced, not stacked.
        val rate = main.dialogs<DialogReview>().single()
        assertEquals("RATE 5 STARS", rate.buttonText())
        rate.click(R.id.dialog_button)

        assertEquals(Uri.parse("market://details?id=com.cylelix.books"), shadowOf(main).nextStartedActivity.data)
        assertTrue(main.dialogs<DialogReview>().isEmpty())
        // The 11th open would ask again, but rating turned the prompts off.
        SharedPreferenceUtil.setOpenAppNumer(app, 10)
        assertTrue(open().dialogs<DialogReview>().isEmpty())
    }

    @Test
    fun openDialogsComeBackWithTheirTextsWhenTheScreenIsRecreated() {
        // With two opens recorded, the next open is the third and shows the review prompt.
        SharedPreferenceUtil.setOpenAppNumer(app, 2)
        // The ActivityController is kept, unlike in open(), so the same activity can be recreated
        // below.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        controller.get().findViewById<View>(R.id.navigation_store).performClick()
        ShadowLooper.idleMainLooper()

        // recreate() destroys and rebuilds the activity from its saved state; draining the looper
        // lets the restored dialog fragments build their views.
        controller.recreate()
        ShadowLooper.idleMainLooper()

        assertEquals("I love that app", controller.get().dialogs<DialogReview>().single().buttonText())
        assertEquals("Ok", controller.get().dialogs<DialogCustomInfo>().single().buttonText())
    }

    @Test
    fun storeListingOpensAsAWebPageWhenNoStoreAppAnswers() {
        val main = open()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cylelix.books"))
        // With activity checks on, Robolectric rejects a started intent that no activity resolves.
        // Only the https listing gets a resolver here, so the test expects openGooglePlay to end
        // on the web page.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })

        main.openGooglePlay()

        assertEquals(web.data, shadowOf(main).nextStartedActivity.data)
        assertFalse(SharedPreferenceUtil.showRateDialog(app))
    }

    @Test
    fun answeringNoLeadsToTheFeedbackMailAndTurnsThePromptsOff() {
        SharedPreferenceUtil.setOpenAppNumer(app, 2)
        val main = open()

        // Answering no turns the prompts off at once, before anything is sent, and swaps in the
        // feedback prompt.
        main.dialogs<DialogReview>().single().click(R.id.dontButton)
        assertFalse(SharedPreferenceUtil.showRateDialog(app))
        val feedback = main.dialogs<DialogReview>().single()
        assertEquals("Send your opinion", feedback.buttonText())
        feedback.click(R.id.dialog_button)

        // The feedback button starts a chooser wrapping an ACTION_SENDTO mailto intent.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data?.scheme)
    }

    @Test
    fun changelogShowsOnceForTheVersionAndItsRateButtonOpensTheStore() {
        val first = open()
        first.dialogs<DialogChangelog>().single().click(R.id.rate_button)

        assertEquals("market", shadowOf(first).nextStartedActivity.data?.scheme)
        assertTrue(first.dialogs<DialogChangelog>().isEmpty())
        assertTrue(open().dialogs<DialogChangelog>().isEmpty())
    }

    @Test
    fun menuInterstitialAsksForTheMenuAdUnitAndShowsIt() {
        InterstitialAd.fill = true
        val main = open()
        // mInterstitialAd is private, so it is read by reflection; it must have been requested
        // with the menu placement's unit id.
        val ad = MainActivity::class.java.getDeclaredField("mInterstitialAd").apply { isAccessible = true }.get(main) as InterstitialAd
        assertEquals(AdPlacement.MENUAD.adId, ad.adUnitId)

        main.showAd()

        assertFalse("the ad was shown", ad.isLoaded)
    }

    /**
     * setup() runs create, start and resume and makes the activity visible; draining the looper
     * then runs what the activity posted, such as its dialogs.
     */
    private fun open(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        return main
    }

    /**
     * reified keeps T at run time for filterIsInstance; only the activity's own fragments are
     * searched, not child fragments.
     */
    private inline fun <reified T> MainActivity.dialogs() = supportFragmentManager.fragments.filterIsInstance<T>()

    private fun DialogFragment.buttonText() = requireView().findViewById<TextView>(R.id.dialog_button).text.toString()

    /**
     * Presses a view inside the dialog and drains the looper, so dismissals and follow-up dialogs
     * exist when the caller looks again.
     */
    private fun DialogFragment.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }
}
