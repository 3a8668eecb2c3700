/*
 * Base fragment that, once its view exists, copies the host activity's RealmAccess and stores the
 * host in mainActivity or listActivity, together with the Firebase Analytics instance. Only
 * MainActivity and ListActivity hosts fill these lateinit fields. Under any other host they stay
 * unset, and reading them throws. Subclasses call super.onViewCreated first.
 */
package com.cylelix.books.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.cylelix.books.MainActivity
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.ui.views.ListActivity

open class MyFragment : Fragment() {


    lateinit var mainActivity: MainActivity
    lateinit var listActivity: ListActivity

    lateinit var firebaseAnalytics: FirebaseAnalytics

    lateinit var realmAccess: RealmAccess
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity
        if (activity is MainActivity) {
            realmAccess = activity.realmAccess
            mainActivity = activity
            firebaseAnalytics = Firebase.analytics
        }
        if (activity is ListActivity) {
            realmAccess = activity.realmAccess
            listActivity = (activity)
            firebaseAnalytics = Firebase.analytics
        }
    }
}
