/*
 * Exercises SplashActivity's first-launch and returning-launch paths under Robolectric, with
 * TestHost serving the catalogue. A launch counts as returning once the "firstRun" boolean in the
 * "splash" preferences is false, which returningLaunch writes before building the activity.
 * First-launch tests idle the looper until the info screen's start button is ready, then check
 * that tapping it opens MainActivity. They also check that Realm holds popular and for-you
 * collections and that both recommendation works are enqueued. Returning-launch tests cover an ad
 * with no fill, a filled ad whose dismissal continues, and fetching for-you ebooks when none are
 * stored.
 */
package com.cylelix.books.ui

import android.content.Context
import android.widget.Button
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cylelix.books.MainActivity
import com.cylelix.books.R
import com.cylelix.books.TestHost
import com.cylelix.books.TestHost.waitFor
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.EbookCollection
import com.cylelix.books.struct.RealmAccess
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() = TestHost.start()

    @After
    fun tearDown() {
        // fill is set on the class, so a test that turns it on would otherwise leave it on for the
        // tests after it.
        InterstitialAd.fill = false
    }

    @Test
    fun firstLaunchShowsInfoAndStartOpensMainWithBottomNavigation() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances three seconds of main-looper time, so work posted with a delay runs and the
        // start button is ready.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)

        splash.findViewById<Button>(R.id.startButton).performClick()

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // Besides starting MainActivity, the splash finishes itself.
        assertTrue(splash.isFinishing)
        // Opening MainActivity with the captured intent checks that the next screen actually
        // builds and has its bottom navigation.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertNotNull(main.findViewById<BottomNavigationView>(R.id.nav_view))
    }

    @Test
    fun firstLaunchPausedBeforeTheInfoScreenShowsItOnReturn() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Pausing before the delay runs out, then resuming and idling again, must still bring up
        // the info screen.
        controller.pause()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        controller.resume()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)

        controller.get().findViewById<Button>(R.id.startButton).performClick()

        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
    }

    @Test
    fun firstLaunchStoresPopularBooksAndSchedulesBothRecommendations() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The for-you collections are stored from background work, so the test polls for both
        // before reading anything.
        waitFor { RealmAccess().run { getEbookCollection(RealmAccess.FOR_YOU) != null && getAudiobookCollection(RealmAccess.FOR_YOU) != null } }
        val realm = RealmAccess()

        // Popular ebooks must match every catalogue ebook ordered by downloads, highest first,
        // compared by title and in order.
        val popular = TestHost.catalogue.data.ebooks.sortedByDescending { it.downloads }.map { it.title }
        assertEquals(popular, realm.getEbookCollection(RealmAccess.POPULAR)!!.ebooks.map { it.title })
        // archive.org's second page of 25, most downloaded first
        val page2 = TestHost.catalogue.data.audiobooks.sortedByDescending { it.downloads }.drop(25).map { it.id }
        // Compared as sets, so the order inside the stored page is not checked.
        assertEquals(page2.toSet(), realm.getAudiobookCollection(RealmAccess.POPULAR)!!.audiobooks.map { it.id }.toSet())
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        for (name in listOf("ebook_recommendation", "audiobook_recommendation")) {
            // single() fails unless each unique name has exactly one work entry, and that entry
            // must still be waiting.
            assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(name).get().single().state)
        }
    }

    @Test
    fun firstLaunchWithCatalogueUnreachableStillShowsInfoAndStartsWithEmptyLists() {
        // Restarts TestHost with the catalogue unreachable, before the activity is built.
        TestHost.start(catalogueReachable = false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The real-time sleep gives the failing background fetch time to finish before the looper
        // is idled.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)

        splash.findViewById<Button>(R.id.startButton).performClick()

        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        // With the catalogue unreachable, no for-you collection is saved for either kind of book.
        assertNull(RealmAccess().getEbookCollection(RealmAccess.FOR_YOU))
        assertNull(RealmAccess().getAudiobookCollection(RealmAccess.FOR_YOU))
    }

    @Test
    fun returningLaunchWithStoredEbooksOpensMainWhenTheAdAnswersNoFill() {
        storeForYouEbook()

        val splash = returningLaunch()
        ShadowLooper.idleMainLooper()

        // The safe calls turn a missing start into a failed comparison instead of a
        // NullPointerException.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun returningLaunchWithoutEbooksFetchesThemThenOpensMain() {
        val splash = returningLaunch()

        // Without stored ebooks the splash fetches them first, so the test polls until an activity
        // start appears.
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }

        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
        // Every catalogue ebook ends up in the for-you collection.
        assertEquals(TestHost.catalogue.data.ebooks.size, RealmAccess().getEbookCollection(RealmAccess.FOR_YOU)!!.ebooks.size)
    }

    @Test
    fun returningLaunchShowsAFilledAdAndItsDismissalOpensMain() {
        InterstitialAd.fill = true
        storeForYouEbook()

        val splash = returningLaunch()
        ShadowLooper.idleMainLooper()

        // A null mInterstitialAd is taken as the sign that the ad was shown.
        assertNull("the ad was shown", splash.mInterstitialAd)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
        // A second read of nextStartedActivity returns null, so MainActivity was started exactly
        // once.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    /**
     * Saves a one-ebook for-you collection, so a returning launch finds ebooks already stored.
     */
    private fun storeForYouEbook() {
        val realm = RealmAccess()
        realm.saveEbookCollection(EbookCollection().apply { ebooks.add(Ebook().apply { id = "1"; title = "Stored" }) }, RealmAccess.FOR_YOU)
        realm.close()
    }

    private fun returningLaunch(): SplashActivity {
        // Marks the first run as done before the activity is built, so this launch takes the
        // returning path.
        RuntimeEnvironment.getApplication().getSharedPreferences("splash", Context.MODE_PRIVATE).edit().putBoolean("firstRun", false).apply()
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }
}
