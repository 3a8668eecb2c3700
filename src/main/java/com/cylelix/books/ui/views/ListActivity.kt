/*
 * Hosts a FeedbookListFragment and forwards the launching intent's TITLE and AUTHORID extras to it
 * as arguments. It also holds a RealmAccess for the activity's lifetime, which is closed in
 * onDestroy.
 */
package com.cylelix.books.ui.views

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.add
import androidx.fragment.app.commit
import com.cylelix.books.R
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.ui.FeedbookListFragment

class ListActivity : AppCompatActivity(R.layout.list_activity) {
    val realmAccess = RealmAccess()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // itself, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                val bundle = Bundle().apply {
                    putString(FeedbookListFragment.TITLE, intent.getStringExtra(FeedbookListFragment.TITLE))
                    putString(FeedbookListFragment.AUTHORID, intent.getStringExtra(FeedbookListFragment.AUTHORID))
                }
                add<FeedbookListFragment>(R.id.fragment_container_view, args = bundle, tag = "FeedbookListFragment")

            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        realmAccess.close()
    }

}
