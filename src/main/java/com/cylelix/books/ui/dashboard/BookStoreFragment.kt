/*
 * Shows the bookstore screen as two swipeable tabs, with ebooks first and audiobooks second. After
 * the layout is inflated, onViewCreated builds the nested pager adapter on the child fragment
 * manager and attaches it to the pager. It then links the tab strip to that pager, so the tab
 * labels come from the adapter's getPageTitle.
 */
package com.cylelix.books.ui.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.cylelix.books.R
import com.cylelix.books.ui.store.StoreAudiobookFragment
import com.cylelix.books.ui.store.StoreEbookFragment

class BookStoreFragment : Fragment() {
    private lateinit var demoCollectionPagerAdapter: DemoCollectionPagerAdapter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bookstore, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ViewPager and its adapters use support library
        // fragments, so use childFragmentManager.
        demoCollectionPagerAdapter =
                DemoCollectionPagerAdapter(
                        childFragmentManager
                )
        requireView().findViewById<ViewPager>(R.id.pager).adapter = demoCollectionPagerAdapter
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tab_layout)
        // This must run after the pager's adapter is set, because the tabs are built from that
        // adapter's page count and titles.
        tabLayout.setupWithViewPager(requireView().findViewById(R.id.pager))
    }

    class DemoCollectionPagerAdapter(fm: FragmentManager) :
            FragmentStatePagerAdapter(fm) {
        /**
         * The count is fixed at two, so only positions 0 and 1 are ever requested, and both
         * getPageTitle and getItem map them to the same pair of tabs.
         */
        override fun getCount(): Int = 2
        override fun getPageTitle(position: Int): CharSequence? {
            return when(position){
                0 -> "Ebooks"
                1 -> "Audiobooks"
                else -> ""
            }
        }

        /**
         * Each call returns a new fragment instance, which the state adapter requests whenever it
         * needs to create that page.
         */
        override fun getItem(position: Int): Fragment {
            return when(position){
                0 -> StoreEbookFragment()
                1 -> StoreAudiobookFragment()
                else-> StoreAudiobookFragment()
            }

        }
    }
}
