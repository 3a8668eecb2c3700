package com.cylelix.books

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cylelix.books.TestHost.waitFor
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The start: launches the app as Android would, under Robolectric, against the catalogue stand-in,
 * and prints what each screen shows. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        TestHost.start()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // The first launch fetches the popular books while the splash waits 3 s for its info screen.
        waitFor { RealmAccess().run { getEbookCollection(RealmAccess.FOR_YOU) != null && getAudiobookCollection(RealmAccess.FOR_YOU) != null } }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        show(activity)
        activity.findViewById<View>(R.id.startButton).performClick()
        val next = shadowOf(activity).nextStartedActivity
        activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        waitFor { activity.findViewById<View>(R.id.ourRecommendation).findViewById<TextView>(R.id.titleTextView).text.isNotEmpty() }
        show(activity)
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) println("   ${view.text}")
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
    }
}
