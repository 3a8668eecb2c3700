// Stand-in for the Google Mobile Ads SDK's MobileAds (not the real library): no ad service is
// contacted, so there is nothing to initialise.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context) {}
}
