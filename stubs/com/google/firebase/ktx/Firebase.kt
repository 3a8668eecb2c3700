// Stand-in for Firebase's ktx entry object (not the real library); the analytics and remote config
// stand-ins hang their extension properties on it.
package com.google.firebase.ktx

object Firebase
