/*
 * Pairs each ad location with the ad unit ID passed to the ad loader and the Remote Config key
 * that switches that location on.
 */
package com.cylelix.books.helpers

enum class AdPlacement (val adId : String, val remoteId : String) {
    SPLASH(adId = "YOUR_SPLASH_AD_UNIT_ID", remoteId = "ads_in_splash"),
    READ(adId = "YOUR_READ_AD_UNIT_ID", remoteId = "ads_in_start_book"),
    RECOMMENDATION(adId = "YOUR_RECOMMENDATION_AD_UNIT_ID", remoteId = "ads_in_recommendation"),
    TEST("ca-app-pub-3940256099942544/1033173712", "test"),
    MENUAD("YOUR_MENU_AD_UNIT_ID", remoteId = "menu_int")
}
